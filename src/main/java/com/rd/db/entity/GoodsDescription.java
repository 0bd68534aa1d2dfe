/*
 * Holds one goods description record: an id, gid, a description text and a picture string, each
 * nullable. The three-argument constructor leaves gPic null, so gPic is set only through setgPic.
 */
package com.rd.db.entity;

public class GoodsDescription {

    private Long id;
    private Long gid;
    private String gDesc;
    private String gPic;

    public GoodsDescription() {
    }

    public GoodsDescription(Long id) {
        this.id=id;
    }

    /**
     * gPic is not a parameter and stays null until setgPic is called.
     */
    public GoodsDescription(Long id, Long gid, String gDesc) {
        this.id = id;
        this.gid = gid;
        this.gDesc = gDesc;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getGid() {
        return gid;
    }

    public void setGid(Long gid) {
        this.gid = gid;
    }

    public String getGDesc() {
        return gDesc;
    }

    public void setGDesc(String gDesc) {
        this.gDesc = gDesc;
    }

    /**
     * The getter and setter for gPic keep a lowercase "g" in their names, unlike getGDesc and
     * setGDesc.
     */
    public String getgPic() {
        return gPic;
    }

    public void setgPic(String gPic) {
        this.gPic = gPic;
    }
}
