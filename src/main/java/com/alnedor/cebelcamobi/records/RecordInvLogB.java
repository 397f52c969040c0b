/*
 * Mutable row record created from just an id; every other field keeps its Java default (null for
 * strings, 0 for numbers) until a setter fills it. It implements InterfaceRecordMy with getName
 * returning null. Its first six string and int fields share names with those in RecordInvLogH, but
 * no code here links the two classes.
 */
package com.alnedor.cebelcamobi.records;

public class RecordInvLogB implements InterfaceRecordMy {

    long _id;
    String dav_st;
    String rac_st;
    String rac_dat;
    String rac_ura;
    String post_st;
    String post_id;
    String post_opis;
    /**
     * post_kol, post_znesek, post_ddv_1 and post_ddv_2 are doubles, stored and returned without
     * rounding or range checks.
     */
    double post_kol;
    String post_em;
    double post_znesek;
    double post_ddv_1;
    double post_ddv_2;
    /**
     * blag_id and pe_id are int while _id is long, so values outside the int range cannot be held
     * here.
     */
    int blag_id;
    String post_opombe;
    int pe_id;


    /**
     * Only the id is set. For example, getPost_kol returns 0.0 and getPost_opis returns null until
     * the matching setter is called.
     */
    public RecordInvLogB(long id) {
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

    public String getPost_id() {
        return post_id;
    }

    public void setPost_id(String post_id) {
        this.post_id = post_id;
    }

    public String getPost_st() {
        return post_st;
    }

    public void setPost_st(String post_st) {
        this.post_st = post_st;
    }

    public String getPost_opis() {
        return post_opis;
    }

    public void setPost_opis(String post_opis) {
        this.post_opis = post_opis;
    }

    public double getPost_kol() {
        return post_kol;
    }

    public void setPost_kol(double post_kol) {
        this.post_kol = post_kol;
    }

    public String getPost_em() {
        return post_em;
    }

    public void setPost_em(String post_em) {
        this.post_em = post_em;
    }

    public double getPost_znesek() {
        return post_znesek;
    }

    public void setPost_znesek(double post_znesek) {
        this.post_znesek = post_znesek;
    }

    public double getPost_ddv_1() {
        return post_ddv_1;
    }

    public void setPost_ddv_1(double post_ddv_1) {
        this.post_ddv_1 = post_ddv_1;
    }

    public double getPost_ddv_2() {
        return post_ddv_2;
    }

    public void setPost_ddv_2(double post_ddv_2) {
        this.post_ddv_2 = post_ddv_2;
    }

    public String getPost_opombe() {
        return post_opombe;
    }

    public void setPost_opombe(String post_opombe) {
        this.post_opombe = post_opombe;
    }

    

    /**
     * Always null for this record type.
     */
    @Override
    public String getName() {
        return null;
    }

}
