/*
 * Turns a numeric role code into a display name: the constructor keeps the code as id and picks
 * the name with a switch. Codes 0, 1, 3 and 7 each have their own name. The codes 2 and 4 to 6,
 * and any other value including negatives, share the reserve label.
 */
package kz.ralrirel.mobitrade;

public class AgentsType {
    int id;
    String name;

    AgentsType(int code){
        this.id = code;
        switch (code) {
            case 0:
                this.name = "Роль неизвестна";
                break;
            case 1:
                this.name = "Торговый агент";
                break;
            case 2:
                this.name = "Резерв";
                break;
            case 3:
                this.name = "Экспедитор";
                break;
            case 4:
                this.name = "Резерв";
                break;
            case 5:
                this.name = "Резерв";
                break;
            case 6:
                this.name = "Резерв";
                break;
            case 7:
                this.name = "Администратор";
                break;
            default:
                this.name = "Резерв";
        }
    }
}
