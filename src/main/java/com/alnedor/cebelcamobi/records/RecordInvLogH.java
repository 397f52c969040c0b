/*
 * Mutable row record created from just an id; its 22 other fields keep Java defaults (null
 * strings, 0 numbers) until set one by one through setters. It implements InterfaceRecordMy with
 * getName returning null. The dav_st, rac_st, rac_dat, rac_ura, blag_id and pe_id fields mirror
 * those of RecordInvLogB, but nothing in either class keeps the two in step.
 */
package com.alnedor.cebelcamobi.records;

public class RecordInvLogH implements InterfaceRecordMy {

    /**
     * Identity for InterfaceRecordMy, the only field the constructor sets.
     */
    long _id;
    String dav_st;
    String rac_st;
    String rac_dat;
    String rac_ura;
    int blag_id;
    int pe_id;
    String kupec;
    /**
     * is_za_ddv is a String, not a boolean, so any text, including null, is stored as given.
     */
    String is_za_ddv;
    /**
     * The amount and payment fields are independent doubles. Nothing here checks that plac_got
     * plus plac_kart plus plac_ostalo equals rac_znesek, and no value is rounded.
     */
    double rac_znesek;
    /**
     * rac_ddv_2 is declared before rac_ddv_1; each accessor names its own field, so the order has
     * no effect.
     */
    double rac_ddv_2;
    double rac_ddv_1;
    double plac_got;
    double plac_kart;
    double plac_ostalo;
    /**
     * sprem_st and sprem_id are int, unlike the long _id, so larger values cannot be stored.
     */
    int sprem_st;
    int sprem_id;
    /**
     * sprem_dat and sprem_ura are raw strings with no parsing or format check.
     */
    String sprem_dat;
    String sprem_ura;
    String sprem_razlog;
    String sprem_upor;
    String sprem_oseba;
    String rac_opombe;

    /**
     * Any getter called before its setter returns null or 0. For example, getRac_znesek gives 0.0
     * on a fresh instance.
     */
    public RecordInvLogH(long id) {
        _id = id;
    }

    @Override
    public long get_id() {
        return _id;
    }

    @Override
    public void set_id(long id) {
        _id = id;
    }

    public String getDav_st() {
        return dav_st;
    }

    public void setDav_st(String dav_st) {
        this.dav_st = dav_st;
    }

    public String getRac_st() {
        return rac_st;
    }

    public void setRac_st(String rac_st) {
        this.rac_st = rac_st;
    }

    public String getRac_dat() {
        return rac_dat;
    }

    public void setRac_dat(String rac_dat) {
        this.rac_dat = rac_dat;
    }

    public String getRac_ura() {
        return rac_ura;
    }

    public void setRac_ura(String rac_ura) {
        this.rac_ura = rac_ura;
    }

    public int getPe_id() {
        return pe_id;
    }

    public void setPe_id(int pe_id) {
        this.pe_id = pe_id;
    }

    public int getBlag_id() {
        return blag_id;
    }

    public void setBlag_id(int blag_id) {
        this.blag_id = blag_id;
    }

    public String getKupec() {
        return kupec;
    }

    public void setKupec(String kupec) {
        this.kupec = kupec;
    }

    public String getIs_za_ddv() {
        return is_za_ddv;
    }

    public void setIs_za_ddv(String is_za_ddv) {
        this.is_za_ddv = is_za_ddv;
    }

    public double getRac_znesek() {
        return rac_znesek;
    }

    public void setRac_znesek(double rac_znesek) {
        this.rac_znesek = rac_znesek;
    }

    public double getRac_ddv_1() {
        return rac_ddv_1;
    }

    public void setRac_ddv_1(double rac_ddv_1) {
        this.rac_ddv_1 = rac_ddv_1;
    }

    public double getRac_ddv_2() {
        return rac_ddv_2;
    }

    public void setRac_ddv_2(double rac_ddv_2) {
        this.rac_ddv_2 = rac_ddv_2;
    }

    public double getPlac_got() {
        return plac_got;
    }

    public void setPlac_got(double plac_got) {
        this.plac_got = plac_got;
    }

    public double getPlac_kart() {
        return plac_kart;
    }

    public void setPlac_kart(double plac_kart) {
        this.plac_kart = plac_kart;
    }

    public double getPlac_ostalo() {
        return plac_ostalo;
    }

    public void setPlac_ostalo(double plac_ostalo) {
        this.plac_ostalo = plac_ostalo;
    }

    public String getSprem_dat() {
        return sprem_dat;
    }

    public void setSprem_dat(String sprem_dat) {
        this.sprem_dat = sprem_dat;
    }

    public String getSprem_ura() {
        return sprem_ura;
    }

    public void setSprem_ura(String sprem_ura) {
        this.sprem_ura = sprem_ura;
    }

    public int getSprem_st() {
        return sprem_st;
    }

    public void setSprem_st(int sprem_st) {
        this.sprem_st = sprem_st;
    }

    public int getSprem_id() {
        return sprem_id;
    }

    public void setSprem_id(int sprem_id) {
        this.sprem_id = sprem_id;
    }

    public String getSprem_razlog() {
        return sprem_razlog;
    }

    public void setSprem_razlog(String sprem_razlog) {
        this.sprem_razlog = sprem_razlog;
    }

    public String getSprem_upor() {
        return sprem_upor;
    }

    public void setSprem_upor(String sprem_upor) {
        this.sprem_upor = sprem_upor;
    }

    public String getSprem_oseba() {
        return sprem_oseba;
    }

    public void setSprem_oseba(String sprem_oseba) {
        this.sprem_oseba = sprem_oseba;
    }

    public String getRac_opombe() {
        return rac_opombe;
    }

    public void setRac_opombe(String rac_opombe) {
        this.rac_opombe = rac_opombe;
    }
    
    /**
     * Always null for this record type.
     */
    @Override
    public String getName() {
        return null;
    }

}
