/*
 * Holds one report row as eleven String properties, each with a plain getter and setter; values
 * are stored exactly as set, with no conversion, validation or defaults.
 */
package sample;

// Строка таблицы отчета (JasperReports читает поля через геттеры)
public class ArchDataReport {
	/**
	 * Every field starts as null and setters accept null or empty strings unchanged, so any
	 * formatting must be done before a value is set.
	 */
	private String dt, p, t, k, v, vst, vsterr, vall, vstall, vsterrall, error;

	public String getDt() { return dt; }
	public void setDt(String dt) { this.dt = dt; }
	public String getP() { return p; }
	public void setP(String p) { this.p = p; }
	public String getT() { return t; }
	public void setT(String t) { this.t = t; }
	public String getK() { return k; }
	public void setK(String k) { this.k = k; }
	public String getV() { return v; }
	public void setV(String v) { this.v = v; }
	public String getVst() { return vst; }
	public void setVst(String vst) { this.vst = vst; }
	public String getVsterr() { return vsterr; }
	public void setVsterr(String vsterr) { this.vsterr = vsterr; }
	public String getVall() { return vall; }
	public void setVall(String vall) { this.vall = vall; }
	public String getVstall() { return vstall; }
	public void setVstall(String vstall) { this.vstall = vstall; }
	public String getVsterrall() { return vsterrall; }
	public void setVsterrall(String vsterrall) { this.vsterrall = vsterrall; }
	public String getError() { return error; }
	public void setError(String error) { this.error = error; }
}
