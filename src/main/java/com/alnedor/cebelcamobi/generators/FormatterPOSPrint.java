/*
 * Builds receipt output for a serial POS printer reached through ServiceBluetoothSerial. The
 * header, headerReport, footer and custom methods turn firm, bill and setup records into lists of
 * FormatterMyPOS line objects. print and printLn render each object to text, encode it in the code
 * page that printerMode selects, and write it to the service, while appending the same text to
 * output so getResult can return a copy. The inner line classes read the outer width field, so one
 * instance fixes the line width for everything it renders. The barcode and QR methods write
 * command bytes directly to the service, and init clears output before a new document.
 */
package com.alnedor.cebelcamobi.generators;

import android.text.format.Time;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.ServiceBluetoothSerial;
import com.alnedor.cebelcamobi.records.RecordBill;
import com.alnedor.cebelcamobi.records.RecordBillInfo;
import com.alnedor.cebelcamobi.records.RecordFirm;
import com.alnedor.cebelcamobi.records.RecordSetup;
import com.alnedor.cebelcamobi.utils.MyUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

public class FormatterPOSPrint {
    /**
     * Target of every write; when null, text is still collected in output but nothing is sent.
     */
    ServiceBluetoothSerial service;
    /**
     * Selects both the text encoding in getCodePage and the branch taken in init.
     */
    int printerMode;
    /**
     * Printable characters per line; read by the inner fField, fCenter and fHr classes through the
     * enclosing instance.
     */
    int width;

    /**
     * Alignment codes interpreted only by fField.print.
     */
    static final int ALIGN_LEFT = 0;
    static final int ALIGN_RIGHT = 1;
    static final int ALIGN_CENTER = 2;

    /**
     * Text mirror of everything passed to print/printLn since the last init; byte writes appear as
     * a placeholder tag.
     */
    String output = "";

    public FormatterPOSPrint(int width,ServiceBluetoothSerial service,int printerMode) {
        this.width = width;
        this.service = service;
        this.printerMode = printerMode;
    }

    /**
     * Modes 12 and 13 map to UTF-8, mode 7 to cp852, and every other mode, including unknown ones,
     * falls back to cp1250.
     */
    public String getCodePage(){
        switch (printerMode) {
            case 12:
                return "UTF-8";
            case 13:
                return "UTF-8";
            case 7:
                return "cp852";
        }
        return "cp1250";
    }

    public String getDocNumName(long doc_type){
        // The long is narrowed to int before matching, so only types 0 and 2 get their own label
        // and anything else gets the fallback label.
        switch ((int)doc_type) {
            case 0:
                return "Račun št.:";
            case 2:
                return "Dobropis št.:";
        }
        return "Napaka:";
    }

    public ArrayList<FormatterMyPOS> headerReportMinimal(RecordFirm firm,boolean is_pos_trial) {
        FormatterMyPOS[] data = {
                new fCenter(firm.getName())
        };
        return custom(data);
    }

    public ArrayList<FormatterMyPOS> headerReport(RecordFirm firm,boolean is_pos_trial) {
        FormatterMyPOS[] data = {
                new fCenter(firm.getName()),
                new fCenter(firm.getPostal()+" "+firm.getCity()),
                new fCenter(firm.getStreet()),
                new fCenter((firm.isTax_reg() ? "" : "Davčna št: ")+firm.getTax_id()),

        };

        // The four-line banner is appended only when is_pos_trial is false, giving 8 lines instead
        // of 4.
        if (!is_pos_trial) {
            data = Arrays.copyOf(data,data.length+4);
            data[data.length - 4] = new fCenter("***************************");
            data[data.length - 3] = new fCenter("** PREIZKUŠANJE PROGRAMA **");
            data[data.length - 2] = new fCenter("**   DOKUMENT NI PRAVI   **");
            data[data.length - 1] = new fCenter("***************************");
        }


        return custom(data);
    }

    public ArrayList<FormatterMyPOS> header(RecordBillInfo record_bill_info, RecordBill bill_data, boolean is_pos_trial,int offline_num, RecordFirm firm) {
        FormatterMyPOS[] data = {};
        // Without bill info a draft banner is built from bill_data alone, so bill_data must be
        // non-null on this path.
        if (record_bill_info==null) {
            data = Arrays.copyOf(data,4);
            data[data.length-4] = new fCenter("");
            // The word after the draft marker is added only for doc_type 2; other types leave it
            // blank.
            data[data.length-3] = new fCenter(" ** OSNUTEK "+(bill_data.getDoc_type()==2?"DOBROPISA":"")+" ** ");
            data[data.length-2] = new fCenter("");
            data[data.length-1] = new fCenter("");
        } else {
            data = Arrays.copyOf(data,4);
            data[data.length-4] = new fCenter(record_bill_info.getFirm_name());
            data[data.length-3] = new fCenter(record_bill_info.getFirm_street());
            data[data.length-2] = new fCenter(record_bill_info.getFirm_postal()+" "+record_bill_info.getFirm_city());
            data[data.length-1] = new fCenter((record_bill_info.isFirm_tax_reg() ? "" : "Davčna št: ")+record_bill_info.getTax_id());

            // Each optional line grows the array by one, so the order here fixes the printed
            // order: IBAN, document number, then offline number.
            if (!firm.getBankacc().isEmpty()){
                data = Arrays.copyOf(data,data.length+1);
                data[data.length-1]=new fCenter("IBAN: "+firm.getBankacc());
            }

            if (bill_data!=null) {
                data = Arrays.copyOf(data, data.length + 1);
                String doc_num_name = bill_data.getDoc_num()+"";
                // A document number of 0 marks an unissued document and prints a placeholder word
                // instead of the number.
                if (doc_num_name.equals("0")) doc_num_name = "NEIZDANO";
                // Joins label, location, register and number with dashes; for example location 1,
                // register 2, number 15 gives the label followed by 1-2-15.
                data[data.length - 1] = new fCenter(getDocNumName(bill_data.getDoc_type()) + record_bill_info.getLocation_id() + "-" + record_bill_info.getRegister_id() + "-" + doc_num_name);
            }

            if (offline_num>0){
                data = Arrays.copyOf(data,data.length+1);
                data[data.length-1]=new fCenter(""+offline_num);
            }
        }



        // The test banner is checked on bill_data in both branches, so it is appended after all
        // other header lines.
        if (bill_data.getTest_mode()>0) {
            data = Arrays.copyOf(data,data.length+4);
            data[data.length-4] = new fCenter("***************************");
            data[data.length-3] = new fCenter("** PREIZKUŠANJE PROGRAMA **");
            data[data.length-2] = new fCenter("**   DOKUMENT NI PRAVI   **");
            data[data.length-1] = new fCenter("***************************");
        }

        return custom(data);
    }

    public void init() {
        // output is cleared even when there is no service, so getResult starts fresh for each
        // document.
        output = "";

        if (service==null) return;

        switch (printerMode) {
            case 0:
            case 1: {
                service.write(new byte[]{});
                break;
            } case 2: {
                service.write(new byte[]{});
                break;
            } case 3: {
                service.write(new byte[]{});
                break;
            } case 4: {
                service.write(new byte[]{});
                break;
            } case 5: {
                service.write(new byte[]{});
                break;
            }
            case 6: {
                service.write(new byte[]{});
                break;
            }
            case 7: {
                service.write(new byte[]{});
                break;
            }
            case 8: {
                service.write(new byte[]{});
                break;
            }
            case 9: {
                service.write(new byte[]{});
                break;
            }
            case 10: {
                service.write(new byte[]{});
                service.write(new byte[]{});
                break;
            }
            case 11: {
                service.write(new byte[]{});
                break;
            }
            case 12: {
                service.write(new byte[]{});
                break;
            }
            case 13: {
                service.write(new byte[]{});
                break;
            }
            case 14: {
                service.write(new byte[]{});
                break;
            }
            case 15: {
                service.write(new byte[]{});
                break;
            }
            case 16: {
                service.write(new byte[]{});
                break;
            }

            default:
                break;
        }

    }

    /**
     * Copies the varargs into a new modifiable ArrayList; null entries are kept as they are.
     */
    public ArrayList<FormatterMyPOS> custom(FormatterMyPOS... data){
        ArrayList<FormatterMyPOS> ar = new ArrayList<FormatterMyPOS>(Arrays.asList(data));
        return ar;
    }

    public ArrayList<FormatterMyPOS> footer(RecordSetup rs,RecordBill rb, RecordBillInfo record_bill_info) {
        String tzid = Time.getCurrentTimezone();
        Time time = new Time(tzid);
        time.setToNow();
        rb.getDate_created();

        FormatterMyPOS[] data = {};
        // The test banner comes first, so the footer block starts at index 4 in test mode and at 0
        // otherwise.
        if (rb.getTest_mode()>0) {
            data = Arrays.copyOf(data,4);
            data[data.length-4] = new fCenter("***************************");
            data[data.length-3] = new fCenter("** PREIZKUŠANJE PROGRAMA **");
            data[data.length-2] = new fCenter("**   DOKUMENT NI PRAVI   **");
            data[data.length-1] = new fCenter("***************************");
        }
        if (record_bill_info!=null) {
            int pos = data.length;
            // Eight slots past pos are reserved: separator, date, operator, then up to five
            // trailing lines.
            data = Arrays.copyOf(data,pos+8);
            data[pos] = new fCenter("--------------------------------");
            // Unissued documents (number 0) pass "/" to the formatter instead of the creation
            // date.
            data[pos+1] = new fCenter(""+ApplicationMy.formatSQLiteDateTimeToLocal(rb.getDoc_num()==0?"/":rb.getDate_created(),3));
            data[pos+2] = new fCenter("Prodajalec: "+(record_bill_info ==null? "/" :record_bill_info.getOperator_name()));
            // The table line occupies slot pos+3, and pos then advances by one so later lines
            // shift down while the array grows by one slot.
            if (!rb.getTags().isEmpty()){
                data[pos+3] = new fCenter("Miza: "+rb.getTags());
                data = Arrays.copyOf(data,pos+9);
                pos = pos+1;
            }

            if (!rb.getTemplates().isEmpty()){
                // split takes a regex, so the bar is escaped; "a|b" gives two centred lines.
                String [] tks = rb.getTemplates().split("\\|");
                // Resizes to keep eight free slots past the pos reached after all template lines,
                // since pos advances once per template.
                data = Arrays.copyOf(data,tks.length+pos+8);
                for (String tk : tks) {
                    data[pos+3] = new fCenter(tk);
                    pos=pos+1;
                }
            }

            // Indices are relative to the pos reached after optional lines, so the blank, setup
            // footer and program lines always follow them.
            data[pos+3] = new fCenter("");
            data[pos+4] = new fCenter(rs!=null?rs.getFooter():"");
            data[pos+5] = new fCenter("program: www.pos-app.example/mobi");
            data[pos+6] = new fCenter("");

        }

        return custom(data);
    }

    public void printBarcode1() {
        service.write(new byte[]{});
    }
    /**
     * Sends the ESC/POS GS commands in order: HRI position (GS H), HRI font (GS f), height (GS h),
     * module width (GS w), then GS k with the type, a length byte taken from str.length(), the
     * data and a zero byte.
     */
    public void printBarcode(String str,int type,int height,int width,int hri_font,int hri) {
        service.write(29);
        service.write(72);
        service.write(hri);

        service.write(29);
        service.write(102);
        service.write(hri_font);

        service.write(29);
        service.write(104);
        service.write(height);

        service.write(29);
        service.write(119);
        service.write(width);


        service.write(29);
        service.write(107);
        service.write(type);
        service.write(str.length());
        service.write(str);
        service.write(0);
    }

    public void printQRCodeRongtaTEST(String qr) {
        if (service == null) {
            return;
        }
        byte store_len_rongta2_4 = (byte) (qr.length() & 0xFF);
        byte store_len_rongta2 = (byte) (qr.length() & 0xFF00); // TODO: add support print long strings - unicode takes more than one char!! use buffer, byte[]

        // Sends the command and the text four times with parameter 4, then twice with parameter 5,
        // then once more with 5.
        for (int i = 0; i <= 3; i++) {
            byte [] cmd_print_qr_rongta = new byte[]{29,(byte) 107,(byte) 97, (byte)4, (byte)2, store_len_rongta2_4, store_len_rongta2};
            service.write(cmd_print_qr_rongta);
            print(qr);
            service.write(new byte[]{});
        }
        for (int i = 0; i <= 1; i++) {
            byte [] cmd_print_qr_rongta = new byte[]{29,(byte) 107,(byte) 97, (byte)5, (byte)2, store_len_rongta2_4, store_len_rongta2};
            service.write(cmd_print_qr_rongta);
            print(qr);
            service.write(new byte[]{});
        }
        byte [] cmd_print_qr_rongta_last = new byte[]{29,(byte) 107,(byte) 97, (byte)5, (byte)2, store_len_rongta2_4, store_len_rongta2};
        service.write(cmd_print_qr_rongta_last);
        print(qr);

        print("\n");
        print("\n");
        print("");
        print("\n");
        service.write(new byte[]{});
        print("\n");
        print("\n");
        print("");
        print("\n");
        service.write(new byte[]{});
        print("\n");
        print("\n");
        print("ukaz4 - davblag");
        print("\n");

        byte [] cmd_print_qr_rongta = new byte[]{};
        service.write(cmd_print_qr_rongta);

        print(qr);
        service.write(new byte[]{});
    }

    public void printQRCodeHoin(String qr) {
        if (service == null) {
            return;
        }
        // The command ends with the low byte of qr.length(), and the text follows through print,
        // so it is encoded with getCodePage().
        byte store_len_rongta2_4 = (byte) (qr.length() & 0xFF);
        byte store_len_rongta2 = (byte) (qr.length() & 0xFF00);

        byte cmd1 = 27;
        byte cmd2 = 90;  //ESC Z
        byte cmd3 = 7;
        byte cmd4 = 2;
        byte cmd5 = 0;
        byte [] cmd_print_qr_rongta = new byte[]{cmd1,cmd2,cmd3, cmd4, cmd5, store_len_rongta2_4, store_len_rongta2};

        service.write(cmd_print_qr_rongta);
        print(qr);

    }
    public void printQRCodeHoinXXXX(String qr) {
        if (service == null) {
            return;
        }
        // Low and high length bytes are computed as remainder and quotient of 256.
        byte store_len1 = (byte) (qr.length() % 256);
        byte store_len2 = (byte) (qr.length() / 256);

        service.write(new byte[]{});

    }

    public void printQRCodeOCOM(String qr) {
        if (service == null) {
            return;
        }
        byte cmd1 = 27;
        byte cmd2 = 90;  //ESC Z
        byte cmd3 = 33;
        byte cmd4 = 3;
        byte cmd5 = 6;
        // The first length byte is qr.length() modulo 256.
        byte store_len_ocom1 = (byte) (qr.length() & 0xFF);
        byte store_len_ocom2 = (byte) (qr.length() & 0xFF00);
        byte [] cmd_print_qr_ocom = new byte[]{cmd1,cmd2,cmd3, cmd4, cmd5, store_len_ocom1, store_len_ocom2};

        service.write(cmd_print_qr_ocom);
        print(qr);

    }

    public void printQRCodeRongta1(String qr) {
        if (service == null) {
            return;
        }
        // GS k with 97 and two parameters, followed by the length byte and the text sent through
        // print.
        byte cmd1 = 29;
        byte cmd2 = 107;
        byte cmd3 = 97;
        byte cmd4 = 5;
        byte cmd5 = 2;
        byte store_len_rongta1 = (byte) (qr.length() & 0xFF);
        byte store_len_rongta2 = (byte) (qr.length() & 0xFF00);
        byte [] cmd_print_qr_rongta = new byte[]{cmd1,cmd2,cmd3, cmd4, cmd5, store_len_rongta1, store_len_rongta2};
        service.write(cmd_print_qr_rongta);
        print(qr);
    }
    public void printQRCodeRongta2(String qr) {
        if (service == null) {
            return;
        }
        byte [] cmd_print_qr_rongta = new byte[]{};
        service.write(cmd_print_qr_rongta);
    }
    public void printQRCodeStandard(String qr) {
        // Uses 0x03 as the mappage argument.
        printQRCodeStandard(qr, (byte)0x03);
    }
    public void printQRCodeStandard(String qr, byte mappage) {
        if (service == null) {
            return;
        }
        // The GS ( k length pL/pH counts the three bytes cn, fn and m plus the data; for example
        // 300 characters give 303, so pL is 47 and pH is 1.
        int storeLen = qr.length() + 3;
        byte store_len_rongta1 = (byte) (storeLen % 256);
        byte store_len_rongta2 = (byte) (storeLen / 256);
        byte [] cmd_set_mappage = new byte[] {};
        // 49, 80, 48 are cn, fn and m of the ESC/POS QR store-data function, followed by the data
        // bytes.
        byte [] cmd_print_qr_rongta = new byte[]{29,40,107, store_len_rongta1, store_len_rongta2, 49, 80, 48};
        service.write(new byte[]{});
        service.write(cmd_set_mappage);
        service.write(new byte[]{});
        service.write(cmd_print_qr_rongta);
        // getBytes() uses the platform default charset, so pL/pH match the bytes sent only when
        // each character encodes to one byte.
        service.write(qr.getBytes());
        service.write(new byte[]{});
    }

    /**
     * Same sequence as printQRCodeStandard except that nothing is written after the data.
     */
    public void printQRCodeStandardV2(String qr, byte mappage) {
        if (service == null) {
            return;
        }
        int storeLen = qr.length() + 3;
        byte store_len_rongta1 = (byte) (storeLen % 256);
        byte store_len_rongta2 = (byte) (storeLen / 256);
        byte [] cmd_set_mappage = new byte[] {};
        byte [] cmd_print_qr_rongta = new byte[]{29,40,107, store_len_rongta1, store_len_rongta2, 49, 80, 48};
        service.write(new byte[]{});
        service.write(cmd_set_mappage);
        service.write(new byte[]{});
        service.write(cmd_print_qr_rongta);
        service.write(qr.getBytes());
    }

    public void printQRCodeStarSM200(String qr) {
        if (service == null) {
            return;
        }
        // Unlike the standard method, the length sent here is the data length alone, with no added
        // parameter bytes.
        final int storeLen = qr.length();
        final byte b_store_len1 = (byte) (storeLen % 256);
        final byte b_store_len2 = (byte) (storeLen / 256);

        // Header bytes are followed by the length as a little-endian pair, low byte first.
        byte [] cmd_print_qr_rongta = new byte[]{27,29,0x79,0x44,0x31,0x00,b_store_len1,b_store_len2};
        service.write(new byte[]{});
        service.write(new byte[]{});
        service.write(new byte[]{});

        service.write(cmd_print_qr_rongta);
        service.write(qr.getBytes());
        service.write(new byte[]{});
    }

    public void printBarcode2() {
        if (service == null) {
            return;
        }
        // GS h with 120 sets the bar height, GS H with 1 sets the HRI position, and GS k with 2
        // selects the type; the data is closed by the zero byte.
        byte cmd1 = 29;
        byte cmd2 = 104;
        byte cmd3 = 120;

        byte cmd4 = 29;
        byte cmd5 = 72;
        byte cmd6 = 1;

        byte cmd7 = 29;
        byte cmd8 = 107;
        byte cmd9 = 2;

        service.write(cmd1);
        service.write(cmd2);
        service.write(cmd3);

        service.write(cmd4);
        service.write(cmd5);
        service.write(cmd6);

        service.write(cmd7);
        service.write(cmd8);
        service.write(cmd9);
        print("");
        service.write(0);
    }

    /**
     * Repeats str num times; zero or negative num returns an empty string, which the padding code
     * relies on.
     */
    private String strPad(String str,int num) {
        String tmp = "";
        for (int i = 0; i < num; i++) tmp += str;
        return tmp;
    }

    /**
     * Unlike printLn, this loop does not skip null entries and adds no trailing newline.
     */
    public void print(ArrayList<FormatterMyPOS> data) {
        for (final FormatterMyPOS element : data)
            print(element.print());
    }

    public void printLn(ArrayList<FormatterMyPOS> data) {
        for (final FormatterMyPOS element : data) {
            // Null entries are skipped, so arrays with unset slots can be passed here.
            if (element==null) continue;
            print(element.print());
        }

        print("\n");
    }
    /**
     * The text is appended to output even when the encoding fails or no service is attached, so
     * getResult can differ from what reached the printer.
     */
    public void print(String str) {
        if (service!=null) {
            try {
                service.write(str.getBytes(getCodePage()));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        output += str;
    }

    public void print(byte[] bytes) {
        if (service!=null) {
            service.write(bytes);
        }
        // Raw bytes cannot be shown as text, so output records a tag in their place.
        output += "<BYTES/>";
    }

    /**
     * The newline is encoded together with the text so both go out in one write.
     */
    public void printLn(String str) {
        if (service!=null) {
            try {
                service.write((str+"\n").getBytes(getCodePage()));

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        output += str+"\n";
    }

    public void printHr(String val) {
        // Prints a full-width line of the repeated value followed by a newline.
        printLn(custom(new FormatterMyPOS[]{new fHr(val)}));
    }

    public String getResult() {
        return output;
    }

    public void printCut() {
        if (service!=null) {
            service.write(new byte[]{});
        }
    }

    /**
     * A fixed-width cell: text aligned within fwidth columns and padded with spaces on both sides
     * to exactly fwidth, for laying several cells on one row.
     */
    public class fField  implements FormatterMyPOS {
        String t;
        int align;
        int fwidth;
        boolean wrap;
        int foffset;

        public fField (String _t, int _align, int _width) {
            init(_t,_align,_width,0,false);
        }
        public fField(String _t, int _align, int _width,int _offset) {
            init(_t,_align,_width,_offset,false);
        }

        public fField(String _t, int _align, int _width,int _offset,boolean _wrap) {
            init(_t,_align,_width,_offset,_wrap);
        }

        public fField(int prec, double _t, int _align, int _width) {
            // Formats the number with MyUtils.formatNum at the given precision before treating it
            // as text.
            init(MyUtils.formatNum(prec,_t), _align, _width,0,false);
        }

        private void init(String _t, int _align, int _width,int _offset,boolean _wrap) {
            align = _align;
            fwidth = _width;
            wrap = _wrap;
            foffset = _offset;

            // Without wrap, text longer than the cell is cut; for example "abcdefghijkl" with
            // width 5 becomes "abcde".
            if (_t.length()>_width && !wrap) {
                t = _t.substring(0,_width);
            } else {
                t = _t;
            }

        }

        @Override
        public String print() {
            // The limited text replaces t, so a second call to print works on the already limited
            // text.
            String innit = MyUtils.limitToRow(t,fwidth,width-1);

            int pad_left = 0;
            t = innit;
            switch(align) {
                case ALIGN_LEFT:
                    pad_left = 0;
                    break;
                case ALIGN_CENTER:
                    // Centre example: fwidth 10 and "abc" give 5 - 1 = 4 leading spaces and 10 - 3
                    // - 4 = 3 trailing spaces.
                    pad_left = fwidth/2-innit.length()/2;
                    break;
                case ALIGN_RIGHT:
                    // Right example: fwidth 10 and "abc" give 7 leading spaces and none trailing;
                    // text longer than fwidth gives a negative pad, which strPad treats as none.
                    pad_left = fwidth-innit.length();
                    break;
            }
            int ll_len = innit.length();
            // With a newline in the text, only the last line's length sets the trailing padding.
            if (innit.indexOf("\n")>-1) {
                ll_len = innit.length()-innit.lastIndexOf("\n")-1;
            }

            return strPad(" ",pad_left)+innit+strPad(" ",fwidth-ll_len-pad_left);
        }
    }

    /**
     * A line centred across the full printer width; each wrapped line ends with a newline and gets
     * no right padding.
     */
    public class fCenter  implements FormatterMyPOS {
        String t;

        public fCenter (String _t) {
            t = MyUtils.splitToWordLines(_t,width);
        }
        @Override
        public String print() {
            String o = "";
            if (t!=null) for (String s : t.split("\n")) {
                // Each wrapped line is cut to width before centring, so no line can exceed the
                // paper width.
                o += printFieldLine(s.length()>width ? s.substring(0,width) : s);
            }
            return o;
        }

        public String printFieldLine(String k) {
            // Example: width 32 and "Miza: 5" (7 characters) give 16 - 3 = 13 leading spaces; an
            // empty string gives 16 spaces.
            int pad_left = width/2-k.length()/2;
            return strPad(" ",pad_left)+k+"\n";
        }
    }

    public class fHr implements FormatterMyPOS {
        String t;

        public fHr (String _t) {
            t = _t;
        }
        @Override
        public String print() {
            // Repeats the value width times, so a one-character value fills the line exactly,
            // while a two-character value gives twice width characters.
            return strPad(t,width);
        }
    }
}
