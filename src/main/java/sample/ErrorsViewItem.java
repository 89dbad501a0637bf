/*
 * Data record for one error entry: code, name, description, flags and a float value. Both
 * constructors set isRaised and extraFlag to false, isInited to true and fval to 0. The first
 * constructor takes an extra description and sets isSpecial to false, while the second takes
 * isSpecial and leaves extraDescr empty.
 */
package sample;

public class ErrorsViewItem {
    Integer code;
    String name;
    Boolean isRaised;
    Boolean extraFlag;
    String description;
    String extraDescr;
    public Float fval; // значение контролируемого параметра

    public Boolean isInited;
    public Boolean isSpecial;

    public ErrorsViewItem(Integer code, String name, String descr, String extraDescr) {
        this.code = code;
        this.name = name;
        this.description = descr;
        this.isRaised = false;
        this.extraFlag = false;
        this.extraDescr = extraDescr;
        this.isInited = true;
        isSpecial = false;
        this.fval = 0.0f;
    }

    public ErrorsViewItem(Integer code, String name, String descr, Boolean isSpecial) {
        this.code = code;
        this.name = name;
        this.description = descr;
        this.isRaised = false;
        this.extraFlag = false;
        this.extraDescr = "";
        this.isInited = true;
        this.isSpecial = isSpecial;
        this.fval = 0.0f;
    }
}
