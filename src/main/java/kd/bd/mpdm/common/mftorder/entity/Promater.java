/*
 * Holds one row of a process-material allocation. It records the BOM entry the row allocates and
 * the operation it is assigned to: operation number, sequence, machining type, procedure, work
 * center, outsourcing supply and description. MPDMMftGenStocksUtils.getPromaterResult fills one
 * instance per allocation row through the setters. The class only stores values and does no
 * checks, so a field left unset keeps its Java default: null, or 0 for the ids.
 */
package kd.bd.mpdm.common.mftorder.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 工序物料分配的一行
 */
public class Promater {
    private DynamicObject bomEntry;
    private String oprno;
    private String processseq;
    private Object machiningtype;
    private Object workprocedure;
    private Object workcenter;
    private Object outsupply;
    /**
     * Work plan id of the row's operation for this order entry; getPromaterResult sets 0 when no
     * plan is found under the order entry, operation parent and operation number key.
     */
    private long workplanid;
    /**
     * Id of the allocation row this instance was built from.
     */
    private long promaterEntryid;
    private String operationdesc;

    public DynamicObject getBomEntry() {
        return bomEntry;
    }

    public void setBomEntry(DynamicObject bomEntry) {
        this.bomEntry = bomEntry;
    }

    public String getOprno() {
        return oprno;
    }

    public void setOprno(String oprno) {
        this.oprno = oprno;
    }

    public String getProcessseq() {
        return processseq;
    }

    public void setProcessseq(String processseq) {
        this.processseq = processseq;
    }

    public Object getMachiningtype() {
        return machiningtype;
    }

    public void setMachiningtype(Object machiningtype) {
        this.machiningtype = machiningtype;
    }

    public Object getWorkprocedure() {
        return workprocedure;
    }

    public void setWorkprocedure(Object workprocedure) {
        this.workprocedure = workprocedure;
    }

    public Object getWorkcenter() {
        return workcenter;
    }

    public void setWorkcenter(Object workcenter) {
        this.workcenter = workcenter;
    }

    public Object getOutsupply() {
        return outsupply;
    }

    public void setOutsupply(Object outsupply) {
        this.outsupply = outsupply;
    }

    public long getWorkplanid() {
        return workplanid;
    }

    public void setWorkplanid(long workplanid) {
        this.workplanid = workplanid;
    }

    public long getPromaterEntryid() {
        return promaterEntryid;
    }

    public void setPromaterEntryid(long promaterEntryid) {
        this.promaterEntryid = promaterEntryid;
    }

    public String getOperationdesc() {
        return operationdesc;
    }

    public void setOperationdesc(String operationdesc) {
        this.operationdesc = operationdesc;
    }
}
