/*
 * Holds one list row: five strings, nine ints and a long, all set once by the package-private
 * constructor, with no further logic.
 */
package kz.ralrirel.mobitrade;

public class ListData {
    String retailname, retailcode, retailaddres, sid,comment;
    int consDay,consDoc,faktDay,faktDoc,retailgroup,isopen,myretail,hide,regnom;
    long lastvisit;

    /**
     * Arguments map onto the fields in declaration order, except that the comment arrives after
     * regnom. Swapping any of the adjacent int parameters would still compile.
     */
    ListData(String InputNameRetail, String InputCode, String InputAddress,String InputSid,int InputconsameDay, int InputconsameDoc,int InputfaktDay, int InputfaktDoc,int InputIDGroup,int InputIsOpen,int InputMyRetail,int Inputhide,int Inputregnom,String Inputcomment,long Inputlastvisit) {
        retailname = InputNameRetail;
        retailcode = InputCode;
        retailaddres = InputAddress;
        sid = InputSid;
        consDay=InputconsameDay;
        consDoc=InputconsameDoc;
        faktDay=InputfaktDay;
        faktDoc=InputfaktDoc;
        retailgroup=InputIDGroup;
        isopen=InputIsOpen;
        myretail=InputMyRetail;
        hide=Inputhide;
        regnom=Inputregnom;
        comment=Inputcomment;
        lastvisit=Inputlastvisit;
    }
}
