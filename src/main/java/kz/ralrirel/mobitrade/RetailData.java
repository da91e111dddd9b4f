/*
 * Plain holder for one retail point's record: the constructor copies seven strings into
 * package-visible fields with no checks, so nulls pass through, and isgroup and deleted stay
 * strings.
 */
package kz.ralrirel.mobitrade;

class RetailData {
    // Класс, хранящий данные одной розничной точки (контрагента)
    String code;
    String name;
    String parentcode;
    String address;
    String regnom;
    String isgroup;
    String deleted;

    RetailData(String _code, String _name, String _parentcode, String _address, String _regnom, String _isgroup, String _deleted){
        code=_code;
        name=_name;
        parentcode=_parentcode;
        address=_address;
        regnom=_regnom;
        isgroup=_isgroup;
        deleted=_deleted;
    }
}
