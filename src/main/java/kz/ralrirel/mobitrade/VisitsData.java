/*
 * Plain holder for one visit row. VizitsActivity fills it from a vcln/retails join, and
 * VisitsCatalogAdapter reads the name, the planned code and the two times.
 */
package kz.ralrirel.mobitrade;

public class VisitsData {

    String retail;
    String retailname;
    /**
     * VizitsActivity sets this to 3 for a route visit and to 2 for an unplanned one, and
     * VisitsCatalogAdapter chooses its row layout from the value.
     */
    int planned;
    boolean open;
    int orders;
    long datein;
    long dateout;

    public String getRetailname() {
        return retailname;
    }

    public void setRetailname(String retailname) {
        this.retailname = retailname;
    }

    public String getRetail() {
        return retail;
    }

    public void setRetail(String retail) {
        this.retail = retail;
    }

    public int getPlanned() {
        return planned;
    }

    public void setPlanned(int planned) {
        this.planned = planned;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public int getOrders() {
        return orders;
    }

    public void setOrders(int orders) {
        this.orders = orders;
    }

    public long getDatein() {
        return datein;
    }

    public void setDatein(long datein) {
        this.datein = datein;
    }

    public long getDateout() {
        return dateout;
    }

    public void setDateout(long dateout) {
        this.dateout = dateout;
    }

    /**
     * Takes retailname before retail, the reverse of the field order, so callers pass the display
     * name first and the code second.
     */
    VisitsData(String retailname, String retail,
               int planned, boolean open, int orders, long datein, long dateout){

        this.retailname = retailname;
        this.retail = retail;
        this.planned = planned;
        this.open = open;
        this.orders = orders;
        this.datein = datein;
        this.dateout = dateout;

    }

}
