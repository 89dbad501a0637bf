/*
 * Plain holder built from the three check boxes and the format in BtnSaveClicked, where its
 * archive flags decide which tables get saved.
 */
package sample;

public class ExportParams {
    public boolean useArchHour;
    public boolean useArchDay;
    public boolean useArchMonth;
    public ExportController.ExportType expType;

    public ExportParams(boolean _useArchHour, boolean _useArchDay, boolean _useArchMonth,
                        ExportController.ExportType type){
        this.useArchHour = _useArchHour;
        this.useArchDay = _useArchDay;
        this.useArchMonth = _useArchMonth;
        this.expType = type;
    }
}
