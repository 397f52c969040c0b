/*
 * Builds and migrates the point-of-sale SQLite database through Android's SQLiteOpenHelper. On a
 * fresh install onCreate runs every statement of the DB_CREATE array and then replays the whole
 * migration chain from version 100 up to DATABASE_VERSION. The array creates the base tables for
 * items, bills with their lines and payments, setup, firm, locations, operators, tags, companies,
 * logs and day finals, and seeds sample rows. On an existing install the framework calls onUpgrade
 * with the stored version, and the switch applies each numbered step after it in ascending order.
 * The base tables therefore stand for version 100, and the current schema is that base plus the
 * steps from 101 on.
 */
package com.alnedor.cebelcamobi;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

/**
 * The framework drives both callbacks when the database is first opened through this helper. The
 * Context kept in lcontext is read only by the Toast in onUpgrade.
 */
public class PosSQLiteHelper extends SQLiteOpenHelper {

  public static final String DATABASE_NAME = "pos1.db";

  /**
   * SQLiteOpenHelper stores this number in the database file and calls onUpgrade when it is larger
   * than the stored one. It is also the upper bound of the replay in onCreate, so raising it needs
   * a matching case in the switch, otherwise the loop reaches the new number and does nothing for
   * it.
   */
  private static final int DATABASE_VERSION = 240;
  /**
   * Held only so onUpgrade can show its warning Toast.
   */
  private Context lcontext;

  // Database creation sql statement
  private static final String[] DB_CREATE = {
      "create table item ("
      + "_id integer primary key autoincrement, "
      + "name varchar(100), "
      + "tax double, "
      + "price double, "
      + "tag string" // "vstopnice, hrana, pijaca"
      + ");",
      "create table bill ("
              + "_id integer primary key autoincrement, "
              + "id_firm integer, "
              + "id_location integer, "
              + "doc_num integer, "
              + "date_created datetime, "
              + "id_setup integer, "
              + "doc_type integer, "
              + "id_company integer default 0,"
              + "id_tag integer default 0, "
              + "id_operator integer "
      + ");",
      "create table bill_info ("
              + "_id integer primary key, "
              + "tax_id varchar(15), "
              + "location_id varchar(20), "
              + "register_id varchar(20), "
              + "bill_amount double, "
              + "payment_amount double, "
              + "zoi_code varchar(60), "
              + "bar_code varchar(60), "
              + "eor_code varchar(60), "
              + "operator_tax_id, "
              + "operator_name, "
              + "firm_name varchar(60), "
              + "firm_city varchar(80), "
              + "firm_postal varchar(20), "
              + "firm_street varchar(100), "
              + "firm_tax_reg integer "
              + ");",
      "create table bill_b ("
              + "_id integer primary key autoincrement, "
              + "id_bill integer, "
              + "id_item integer, "
              + "name varchar(50), "
              + "qty double, "
              + "price double, "
              + "tax double, "
              + "discount double);",
      "create table bill_p ("
              + "_id integer primary key autoincrement, "
              + "id_bill integer, "
              + "id_payment_method integer, "
              + "amount double "
              + ");",
      "create table setup ("
              + "_id integer primary key autoincrement, "
              + "hash varchar(70), "
              + "id_location integer, "
              + "footer text, "
              + "item_display_mode integer, "
              + "ltag_mode integer default 0 );",
      "create table payment_method ("
              + "_id integer primary key autoincrement, "
              + "name varchar(30) "
              + ");",
      "create table tag ("
              + "_id integer primary key autoincrement, "
              + "name varchar(30), "
              + "tag_type integer " // 0 = table tag, 1 = location_tag
              + ");",
      "create table company ("
              + "_id integer primary key autoincrement, "
              + "name varchar(70), "
              + "tax_id varchar(15), "
              + "tax_reg integer," // number where tax rate is if tax reg.
              + "street text, "
              + "postal varchar(30), "
              + "city varchar(50), "
              + "country varchar(50), "
              + "state varchar(50));",
      "create table company_variant ("
              + "_id integer primary key autoincrement, "
              + "name varchar(70), "
              + "tax_id varchar(15), "
              + "tax_reg integer, " // number where tax rate is if tax reg.
              + "street text, "
              + "postal varchar(30), "
              + "city varchar(50), "
              + "country varchar(50), "
              + "state varchar(50), "
              + "id_company integer, " // company
              + "hash varcha(50) " // calculated hash from all other fields
              + ");",
      "create table invlog_h (" +
              "_id integer primary key autoincrement," +
              "dav_st varchar(70), "+ //--davcna stevilka podjetja
              "rac_st varchar(70), "+ //--racun stevilka
              "rac_dat varchar(70), "+ //--datum poslovnega dogodka YYYY-MM-DD
              "rac_ura varchar(70), "+ //--cas poslovnega dogodka hh:mm:ss.sss
              "pe_id integer,"+ //--id poslovnega  prostora OE=PRODAJALEC1, different id for each location
              "blag_id integer,"+ //--ID blagajne B"+db_loc+"/"+db_reg
              "kupec varchar(70), "+ //--davcna stevilka kupca, oseba brez davcne stevilke 12 nic
              "is_za_ddv varchar(70), "+ //--oznaka placnika Da/Ne
              "rac_znesek double,"+ //--znesek poslovnega dogodka skupno
              "rac_ddv_1 double,"+ //--znesek poslovnega dogodka z stopnjo DDV 22%
              "rac_ddv_2 double,"+ //--znesek poslovnega dogodka z stopnjo DDV 9.5%
              "plac_got double,"+ //--gotovina
              "plac_kart double,"+ //--kartice
              "plac_ostalo double,"+ //--druge oblike plačila
              "sprem_dat varchar(70), "+ //--datum spremembe YYYY-MM-DD
              "sprem_ura varchar(70), "+ //--cas spremembe -hh:mm:ss
              "sprem_st integer,"+ //--stevilka zapisa v logu sprememb, zaporedna stevilka
              "sprem_id integer,"+ //--identifikator steerja, ki je vnesel zapis, OE
              "sprem_razlog varchar(70), "+ //--razlog za vnos
              "sprem_upor varchar(70), "+ //--zaposlena oseba v podjetju, sifra zaposlenega
              "sprem_oseba varchar(70), "+ //--identifikator komitenta ALI poslovnega prostora OE/KO. ID komitenta 001 , id partnerja"
              "rac_opombe varchar(250)"+
              ");",
      "create table invlog_b (" +
              "_id integer primary key autoincrement, "+
              "dav_st varchar(70), "+
              "rac_st varchar(70), "+
              "rac_dat varchar(70), "+
              "pe_id integer, "+
              "blag_id integer, "+
              "post_id integer, "+ //--id postavke
              "post_st integer, "+ //--zaporedna stevilka postavke na racunu
              "post_opis varchar(170), "+ //--opis, naziv artikla
              "post_kol double, "+ //--kolicina artikla
              "post_em varchar(20), "+ //--enota mere
              "post_znesek double, "+ //--skupen znesek postavke
              "post_ddv_1 double, "+ //--delez z 22% DDV
              "post_ddv_2 double,"+ //--delez z 9,5% DDV
              "post_opombe varchar(200)"+ // "cas, ko je bila vnešena ali popravljena postavka, ki računu priredi seznam postavk, ki so bile dodane kasneje"
      ");",
         "create table dayfinal (" +
                  "_id integer primary key autoincrement, "+
                  "id_location integer, "+
                  "doc_num integer, "+
                  "fordate date, "+
                  "timestamp datetime, "+
                  "id_setup integer, "+
                  "value double, "+
                  "tax_value double, "+
                  "content text"+
      ")",
      "create table firm ("
              + "_id integer primary key autoincrement, "
              + "hash varchar(100), "
              + "name varchar(200), "
              + "tax_id varchar(30),"
              + "tax_reg integer, "
              + "street text, "
              + "postal varchar(30), "
              + "city varchar(50), "
              + "country varchar(50), "
              + "state varchar(50) );",
      "create table location ("
              + "_id integer primary key autoincrement, "
              + "id_firm integer, "
              + "name varchar(25), "
              + "reg_name varchar(25), "
              + "cadastral varchar(25), "
              + "building varchar(10), "
              + "building_section vachar(10), "
              + "street varchar(50), "
              + "house_num varchar(10), "
              + "community varchar(40), "
              + "city varchar(50), "
              + "postal varchar(12));",
      "create table operator ("
              + "_id integer primary key autoincrement, "
              + "id_firm integer, "
              + "name varchar(50), "
              + "tax_id varchar(30)"
              + ");",
      "create table current_state("
              + "_id integer primary key autoincrement, "
              + "id_firm integer, "
              + "id_location integer, "
              + "id_operator integer, "
              + "id_bill integer, " // 0 = new bill
              + "id_ltag integer, "
              + "firm varchar(60), "
              + "location varchar(20), "
              + "register varchar(20), "
              + "tax_id varchar(20), "
              + "operator_tax_id varchar(20), "
              + "operator_name varchar(30) "
              + ");",
      "create table part ("
        + "id integer primary key autoincrement, "
        + "id_item_prod integer, "
        + "id_item_part integer, "
        + "qty double"
      + ");",
      "insert into item values(null, 'paintball', 22, 9.83606, 'vstopnice');",
      "insert into item values(null, 'zip-line', 22, 8.03278, 'vstopnice');",
      "insert into item values(null, 'toast', 9.5, 2.73973,'hrana');",
      "insert into item values(null, 'vegi-burger', 9.5, 4.10959,'hrana');",
      "insert into item values(null, 'kos pizze', 9.5, 2.92237,'hrana');",
      "insert into item values(null, 'naravni sok', 9.5, 1.6438,'pijača');",
      "insert into item values(null, 'domače pivo', 9.5, 1.6438,'pijača');",
      "insert into item values(null, 'steak burger', 9.5, 4.10959,'hrana');",
      "insert into payment_method values(null, 'Gotovina');",
      "insert into payment_method values(null, 'Kartica');",
      "insert into payment_method values(null, 'Darilni bon');",
      "insert into tag values(null, 'Miza1', 0);",
      "insert into tag values(null, 'Miza2', 0);",
      "insert into tag values(null, 'Terasa', 0);",
      "insert into firm values(null, '', 'Podjetje d.o.o.', 'SI10217177', 1, 'Testna cesta 33', '1000', 'Ljubljana', 'Slovenia', '');",
      "insert into company values(null, 'Partner d.o.o.', 'SI12345678', 1, 'Srednja cesta 12', '12345', 'Ljubljana', 'Slovenia', '');",
      "insert into company values(null, 'Janez Novak', '', 0, 'Srednja cesta 12', '12345', 'Ljubljana', 'Slovenia', '');",
      "insert into setup values (1, '', 1, 'Hvala za nakup!\n', 0, 0);",
      "insert into location values (1, 1, 'TEST1', 'B1', '2345', '345', '55', 'Lokacija', '45', 'Sevnica', 'Sevnica', '8290');",
      "update setup set id_location = 1 where _id = (select max(_id) from setup);",
      "insert into operator values (1, 1, 'PRODAJALEC1', '12345678');",
      "insert into current_state values (null, 1, 1, 1, 0, 0, 'Podjetje d.o.o.', 'TEST1', 'B1', 'SI10217177', '12345678', 'PRODAJALEC1');",
      "CREATE TABLE IF NOT EXISTS srvsync (last_id integer, ds varchar(20), sync_datetime datetime, response_text text);"
  };

  /**
   * The file name is taken from the application object rather than from DATABASE_NAME, so
   * getApplicationContext() must return an ApplicationMy instance or the cast throws
   * ClassCastException. Passing null as the factory makes SQLite use its default cursor factory.
   */
  public PosSQLiteHelper(Context context) {
    super(context, ((ApplicationMy)context.getApplicationContext()).getDatabaseName(), null, DATABASE_VERSION);
    this.lcontext = context;
  }

  @Override
  public void onCreate(SQLiteDatabase database) {
    // Statements run in array order, so every create table comes before the inserts that seed it.
    // The inserts give values by position without column names and match only the column counts of
    // the base tables, for example six values for the six base columns of setup. That is why they
    // must run before the migrations append further columns.
    for (String d : DB_CREATE) {
      database.execSQL(d);
    }
    // Passing 100 as the old version makes onUpgrade start at 101 and apply every step up to
    // DATABASE_VERSION, so a fresh database ends with the same schema as an upgraded one. Each
    // step therefore has to work against the freshly seeded base tables too. SQLiteOpenHelper runs
    // onCreate inside a transaction, so any uncaught exception from a step undoes the whole
    // creation.
    onUpgrade(database, 100, DATABASE_VERSION);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Installs below 100 only get a warning, and the loop still runs. It starts just above the old
    // version, and since no case exists below 101, such a database receives every step from 101
    // upward.
    if (oldVersion < 100) {
      Toast.makeText(lcontext, "Prvotna verzija je prestara za nadgradnjo. Kontaktirajte nas.", Toast.LENGTH_LONG).show();
    }
    // The stored version is already applied, so the loop starts one above it. Upgrading from 238
    // to 240 runs cases 239 and 240 only, and the call from onCreate turns 100 into 101.
    oldVersion ++;
    Log.i("cebmobi", "UPGRADE ********************");
    Log.i("cebmobi", ""+newVersion);
    // Logged after the increment, so this value is the first step to be applied, not the stored
    // version.
    Log.i("cebmobi", ""+oldVersion);
    // Steps run in ascending order, each number at most once. Numbers without a case (119, and 130
    // to 227) and the empty cases 114, 236 and 237 change nothing, so the chain passes from 129 to
    // 228 without error.
    for (int i=oldVersion; i<=newVersion; i++) {
      switch (i){
        case 101:
          // SQLite accepts adding a not null column only with a non-null default, and every
          // existing row receives that default, here 0 for each location already stored.
          db.execSQL("alter table location add column registered boolean not null default 0;");
          Log.i("mobipos", "upgraded to 101");
          break;
        case 102:
          db.execSQL("alter table setup add column printer_mode integer not null default 0;");
          Log.i("mobipos", "upgraded to 102");
          break;
        case 103:
          db.execSQL("alter table location add column type varchar(1) default 'B';");
          Log.i("mobipos", "upgraded to 103");
          break;
        case 104:
          db.execSQL("alter table bill add column test_mode boolean not null default 0;");
          db.execSQL("alter table location add column registered_test boolean not null default 0;");
          // This must follow the alter: the column is created with 0 in every row, and only the
          // location with _id 1 is then set to 1.
          db.execSQL("update location set registered_test = 1 where _id = 1;");
          Log.i("mobipos", "upgraded to 104");
          break;
        case 105:
          // Unlike the other flags this one defaults to 1, so the existing current_state row
          // starts with test_mode on.
          db.execSQL("alter table current_state add column test_mode boolean not null default 1;");
          Log.i("mobipos", "upgraded to 105");
          break;
        case 106:
          db.execSQL("create table bill_print (_id integer primary key autoincrement, "
                  + "id_bill integer, num integer , date_time datetime);");
          Log.i("mobipos", "upgraded to 106");
          break;
        case 107:
          // Repoints bills that still name location 1 when no location with _id 1 exists, moving
          // them to the row an unordered limit 1 returns. If location 1 exists the not in test is
          // false and no bill changes. If the location table is empty the subquery gives null, and
          // those bills get a null id_location.
          db.execSQL("update bill set id_location = (select _id from location limit 1) where id_location = 1 and id_location not in (select _id from location);");
          Log.i("mobipos", "upgraded to 107");
          break;
        case 108:
          db.execSQL("create table template (_id integer primary key autoincrement, name varchar(20), content text);");
          db.execSQL("create table template2bill (_id integer primary key autoincrement, id_template integer, id_bill integer );");
          // The empty-string default gives every existing firm row an empty bankacc instead of
          // null.
          db.execSQL("alter table firm add column bankacc varhar(23) not null default '';");
          Log.i("mobipos", "upgraded to 108");
          break;
        case 109:
          db.execSQL("alter table item add column barcode varchar(100) not null default '';");
          // Without not null, existing items get 0, but a later insert may still store null
          // explicitly.
          db.execSQL("alter table item add column net_price_mode int default 0;");
          db.execSQL("alter table setup add column barcode_mode integer not null default 0;");
          Log.i("mobipos", "upgraded to 109");
          break;
        case 110:
          db.execSQL("alter table setup add column templates_mode integer not null default 0;");
          Log.i("mobipos", "upgraded to 110");
          break;
        case 111:
          db.execSQL("alter table current_state add column nofiscal_mode boolean not null default 0;");
          // The flag is added to both current_state and bill, and existing bills get 0.
          db.execSQL("alter table bill add column nofiscal_mode boolean not null default 0;");
          Log.i("mobipos", "upgraded to 111");
          break;
        case 112:
          db.execSQL("create table bill_fix (_id integer primary key autoincrement, "
          + "id_bill integer, fix_n integer,fix_time datetime,eor_code varchar(60));");
          break;
        case 113:
          db.execSQL("alter table bill_fix add column zoi_code varchar(100);");
          // SQLite accepts a column declared without a type, and every bill_fix row already
          // present receives fix_type 1.
          db.execSQL("alter table bill_fix add column fix_type not null default 1;");
          break;
        case 114:
          break;
        case 115:
          db.execSQL("alter table bill_info add column customer_vat_number varchar(30) not null default '';");
          break;
        case 116:
          db.execSQL("alter table bill add column id_bill_ref integer not null default 0;");
          break;
        case 117:
          db.execSQL("alter table item add column weighted integer not null default 0;");
          db.execSQL("alter table setup add column scale_mode integer not null default 0;");
          break;
        case 118:
          db.execSQL("alter table item add column hidden integer not null default 0;");
          break;
        case 120:
          db.execSQL("create table taxi_rate (_id integer primary key autoincrement, number integer, " +
                  "price_start double, price_drive double, price_wait double,price_luggage double);");
          db.execSQL("create table taxi_ride (_id integer primary key autoincrement, id_taxi_rate integer, " +
                  "distance double, price double, wait double,id_bill);");
          break;
        case 121:
          db.execSQL("alter table setup add column change_price integer not null default 0;");
          break;
        case 122:
          db.execSQL("alter table setup add column neto_bruto_price integer not null default 0;");
          break;
        case 123:
          // Values are positional after the null _id that autoincrement fills: number,
          // price_start, price_drive, price_wait, price_luggage. Rate 1 thus gets price_start
          // 0.95, price_drive 0.90, price_wait 14 and price_luggage 0.
          db.execSQL("insert into taxi_rate values(null, 1, 0.95, 0.90, 14, 0);");
          db.execSQL("insert into taxi_rate values(null, 2, 0.93, 0.89, 13.9, 0);");
          break;
        case 124:
          db.execSQL("alter table setup add column yearly_docnum_reset integer not null default 0;");
          break;
        case 125:
          // Removes a steak burger row only if its price equals 6.3927 exactly. The base seed
          // inserts that item at 4.10959, so on a fresh install this deletes nothing.
          db.execSQL("delete from item where name = 'steak burger' and price = 6.3927;");
          break;
        case 126:
          db.execSQL("alter table dayfinal add column id_bill_from integer not null default 0;");
          // Day finals stored before this step get 0 for both range bounds.
          db.execSQL("alter table dayfinal add column id_bill_to integer not null default 0;");
          break;
        case 127:
          db.execSQL("alter table dayfinal add column test_mode boolean not null default 0;");
          break;
        case 128:
          db.execSQL("alter table setup add column barcode_qty_entry_mode integer not null default 0;");
          db.execSQL("alter table item add column barcode_qty integer not null default 0;");
          break;
        case 129:
          db.execSQL("alter table current_state add column nofiscal_mode_hrfarm boolean not null default 0;");
          break;
        case 228:
          // inventory document
          db.execSQL("create table invtdoc (" +
                  "_id integer primary key autoincrement, " +
                  "docid integer not null default 0, " +
                  "docnum varchar(50) not null default '', " +
                  "date_of date not null," +
                  "date_created datetime not null, " +
                  "warehouse_id integer not null default 0, " +
                  "checksum varchar(255) not null default '')");
          Log.i("mobipos", "upgraded to 228");
          break;
        case 229:
          db.execSQL("alter table firm add column bizunit text not null default '';");
          Log.i("mobipos", "upgraded to 229");
          break;
        case 230:
          //payment
          db.execSQL("create table payment_request (_id integer primary key autoincrement, id_bill integer not null, " +
                  "id_operator integer not null, test_mode integer not null, " +
                  "date_time datetime," +
                  "provider varchar(30) not null, amount10x double not null, " +
                  "call_ident varchar(255) not null, " +
                  "merchant_ident varchar(255) not null)");
          db.execSQL("create table payment_response (_id integer primary key autoincrement, id_bill integer not null, " +
                  "date_time datetime," +
                  "provider varchar(30) not null, amount10x double not null, " +
                  "call_ident varchar(255) not null, " +
                  "status integer not null, " +
                  "full_response text not null)");
          Log.i("mobipos", "upgraded to 300");
          break;
        case 231:
          db.execSQL("alter table location add column closed_on_furs boolean not null default 0;");
          break;
        case 232:
          db.execSQL("alter table tag add column status integer not null default 0;");
          // No default is given, so pickup_at is null for every existing tag.
          db.execSQL("alter table tag add column pickup_at datetime;");
          db.execSQL("alter table tag add column customer_ident varchar(100) not null default \"\";");
          break;
        case 233:
          db.execSQL("alter table current_state add column qr_orders boolean not null default 0;");
          Log.i("mobipos", "upgraded to 233");
          break;
        case 234:
          db.execSQL("alter table setup add column print_delivery_receipts_by_groups integer not null default 0;");
          Log.i("mobipos", "upgraded to 234");
          break;
        case 235:
          db.execSQL("alter table setup add column enter_tags_directly integer not null default 0;");
          Log.i("mobipos", "upgraded to 235");
          break;
        case 236:
          break;
        case 237:
          break;
        case 238:
          // Creates srvsync with only two columns when it is missing. After onCreate the base
          // array has already built it with four columns, so this does nothing there.
          db.execSQL("CREATE TABLE IF NOT EXISTS srvsync (last_id integer, ds varchar(20));");
          Log.i("mobipos", "upgraded to 238");
          break;
        case 239:
          // Repeating the create makes the alters below independent of whether srvsync exists when
          // this step starts.
          db.execSQL("CREATE TABLE IF NOT EXISTS srvsync (last_id integer, ds varchar(20));");
          // On a table that already has the column, as after onCreate, whose srvsync already holds
          // sync_datetime and response_text, SQLite throws for the duplicate column. Catching it
          // lets the remaining steps run and keeps the exception from ending the helper's
          // transaction and with it the database creation.
          try {
            db.execSQL("ALTER TABLE srvsync ADD COLUMN sync_datetime datetime;");
          } catch (Exception e) {
            Log.i("mobipos", "sync_datetime column may already exist: " + e.getMessage());
          }
          // A separate try means a failure on the first column does not skip adding the second.
          try {
            db.execSQL("ALTER TABLE srvsync ADD COLUMN response_text text;");
          } catch (Exception e) {
            Log.i("mobipos", "response_text column may already exist: " + e.getMessage());
          }
          Log.i("mobipos", "upgraded to 239");
          break;
        case 240:
          // All four columns are declared, so a database still lacking srvsync at this point gets
          // the full table. An existing srvsync is left unchanged whatever its columns are.
          db.execSQL("CREATE TABLE IF NOT EXISTS srvsync (last_id integer, ds varchar(20), sync_datetime datetime, response_text text);");
          Log.i("mobipos", "upgraded to 240 - ensured srvsync exists");
          break;
      }
    }
  }

}
