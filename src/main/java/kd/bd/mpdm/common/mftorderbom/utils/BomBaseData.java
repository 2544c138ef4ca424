/*
 * Carries one BOM child row as returned by the BOM query service. It holds the entry and BOM ids,
 * quantity type, numerator, denominator, scrap values, jump flag and parent material. It has no
 * logic; OrderBaseData keeps lists of it per order entry id.
 */
package kd.bd.mpdm.common.mftorderbom.utils;

/**
 * BOM查询服务返回的一个子项：用量类型、分子、分母及损耗
 */
public class BomBaseData {
    private Long bomEntryId;
    private Long bomId;
    /**
     * Quantity fields are held as raw Object values, so callers must convert them to the type they
     * need before computing.
     */
    private Object qtytype;
    private Object qtynumerator;
    private Object qtydenominator;
    private Object scraprate;
    private Object fixscrap;
    /**
     * A Boolean object, so it is null until set.
     */
    private Boolean isJump;
    private Long pMaterial;

    public Long getBomEntryId() {
        return bomEntryId;
    }

    public void setBomEntryId(Long bomEntryId) {
        this.bomEntryId = bomEntryId;
    }

    public void setBomId(Long bomId) {
        this.bomId = bomId;
    }

    public Object getQtytype() {
        return qtytype;
    }

    public void setQtytype(Object qtytype) {
        this.qtytype = qtytype;
    }

    public Object getQtynumerator() {
        return qtynumerator;
    }

    public void setQtynumerator(Object qtynumerator) {
        this.qtynumerator = qtynumerator;
    }

    public Object getQtydenominator() {
        return qtydenominator;
    }

    public void setQtydenominator(Object qtydenominator) {
        this.qtydenominator = qtydenominator;
    }

    public Object getScraprate() {
        return scraprate;
    }

    public void setScraprate(Object scraprate) {
        this.scraprate = scraprate;
    }

    public Object getFixscrap() {
        return fixscrap;
    }

    public void setFixscrap(Object fixscrap) {
        this.fixscrap = fixscrap;
    }

    public void setIsJump(Boolean isJump) {
        this.isJump = isJump;
    }

    public void setPMaterial(Long pMaterial) {
        this.pMaterial = pMaterial;
    }
}
