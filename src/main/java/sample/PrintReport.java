/*
 * Shows archive rows as a JasperReports report in a maximized Swing frame. showReport compiles the
 * /Blank_A4.jrxml classpath template and turns each archdata_t row into an ArchDataReport of
 * formatted strings. It ORs the rows' event bits together and counts the rows that have any
 * events. It then fills header and summary parameters, with some of them controlled by the archive
 * version. The rows reach the report only through the ItemDataSource parameter, because the fill
 * itself uses an empty data source.
 */
package sample;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.swing.JRViewer;

public class PrintReport extends JFrame {

	private static final long serialVersionUID = 1L; 
	/**
	 * Archive format version: 2 and above add the IMEI, software version and contract hour lines,
	 * and 4 and above also add the ICCID.
	 */
	Long version;
	ArrayList<archdata_t> table;
	/**
	 * Shown in place of values for rows that aren't initialized.
	 */
	private static final String emptyDataStr = "---";
	
	PrintReport(ArrayList<archdata_t> table, Long version) {
	    setTitle("Просмотр отчета");
	    this.table=table;
	    this.version=version;
	}
	
	/**
	 * imei and iccid must be non-null because both are trimmed, and potr and potrAddr pass through
	 * XmlReportCreator.BuildPotrStr.
	 */
	public void showReport(String archType, String cpxNum, String serNum, String potr, String potrAddr, String archCreated,
			String archDate,int ctrType, String imei, Long hwVer, String iccid, String contractHour) throws JRException, ClassNotFoundException, SQLException 
	{
		try {
			// The template is compiled again on each call.
			JasperReport jasperReport = JasperCompileManager.compileReport(getClass().getResourceAsStream("/Blank_A4.jrxml"));
			String sPotr=XmlReportCreator.BuildPotrStr(potr);
			String sPotrAddr=XmlReportCreator.BuildPotrStr(potrAddr);
			String sImei = imei.trim();
			String sIccid = iccid.trim();
			Integer errorsCount = 0;
			Long totalEvents = 0L;
			List<ArchDataReport> listItems = new ArrayList<>();
			for (int i = 0; i < table.size(); i++) {
				ArchDataReport r = new ArchDataReport();
				// Summary rows keep this label, as do rows whose archType is not 0, 1 or 2.
				String s="Итого";
				if (table.get(i).summaryObj==false) //для обычных строк - период согласно типу архива (часы, дни или месяцы)
				{
					// Hourly rows show the date plus the span from dt to one hour later. Daily and
					// monthly rows show dt to one day or one month later.
					if (table.get(i).archType == 0)
						s = Controller.dateTimeDateFormatter.format(table.get(i).dt) + " " + Controller.dateTimeHourFormatter.format(table.get(i).dt) + " - " + Controller.dateTimeHourFormatter.format(table.get(i).dt.plusHours(1));
					else if (table.get(i).archType == 1)
						s = Controller.dateTimeDayFormatter.format(table.get(i).dt) + " - " + Controller.dateTimeDayFormatter.format(table.get(i).dt.plusDays(1));
					else if (table.get(i).archType == 2)
						s = Controller.dateTimeMonthFormatter.format(table.get(i).dt) + " - " + Controller.dateTimeMonthFormatter.format(table.get(i).dt.plusMonths(1));
				} 
				r.setDt(s);
				r.setP(table.get(i).isInited ? String.format(archdata_t.pFormat, table.get(i).p) : emptyDataStr);
				r.setT(table.get(i).isInited ? String.format(archdata_t.tFormat, table.get(i).t) : emptyDataStr);
				r.setK(table.get(i).isInited ? String.format(archdata_t.kFormat, table.get(i).k) : emptyDataStr);
				r.setV(table.get(i).isInited ? String.format(archdata_t.vFormat, table.get(i).v) : emptyDataStr);
				r.setVst(table.get(i).isInited ? String.format(archdata_t.vstFormat, table.get(i).vst) : emptyDataStr);
				r.setVsterr(table.get(i).isInited ? String.format(archdata_t.vstFormat, table.get(i).vsterr) : emptyDataStr);
				// Summary rows always show the placeholder for cumulative totals and events, but
				// still show their own period values.
				r.setVall(table.get(i).isInited && !table.get(i).summaryObj ? String.format(archdata_t.vFormat, table.get(i).vall) : emptyDataStr);
				r.setVstall(table.get(i).isInited && !table.get(i).summaryObj ? String.format(archdata_t.vstFormat, table.get(i).vstall) : emptyDataStr);
				r.setVsterrall(table.get(i).isInited && !table.get(i).summaryObj? String.format(archdata_t.vstFormat, table.get(i).vsterrall) : emptyDataStr);
				r.setError(table.get(i).isInited && !table.get(i).summaryObj ? Controller.BuildEventsString(table.get(i).events) : emptyDataStr);
				// Summary rows are included too: rows with events 0x1 and 0x4 give totalEvents 0x5
				// and errorsCount 2.
				totalEvents|=table.get(i).events;
				if (table.get(i).events!=0) errorsCount++;
				listItems.add(r);
			}
			String errorsList= Controller.BuildEventsStringText2(totalEvents);
			JRBeanCollectionDataSource beanColDataSource = new JRBeanCollectionDataSource(listItems);
			Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("ItemDataSource", beanColDataSource);
			parameters.put("Header",(archType+" протокол архива параметров комплекса "+XmlReportCreator.GetCompexName(ctrType)));
			parameters.put("CpxSerNum","Зав.№ комплекса "+cpxNum);
			parameters.put("CorrSerNum","Зав.№ счетчика "+serNum);
			parameters.put("Potreb","Потребитель: "+sPotr);
			parameters.put("PotrebAddr","Адрес установки: "+sPotrAddr);
			parameters.put("ArchLoadPeriod",archCreated);
			parameters.put("ArchLoadDateTime","Дата и время выгрузки архива: "+archDate);
			parameters.put("ErrorsCount", errorsCount);
			parameters.put("ErrorsList", errorsList);
			// для версий архива 2 и выше добавляем отображение нескольких дополнительных полей:
			if (version>=2)  {
				if (version>=4) { // для 4+ версий отображаем этот тег с добавлением ICCID.
					String extraIccid = "";
					// The ICCID is appended only when it is non-empty after trimming, giving
					// "IMEI: x, ICCID: y".
					if (!sIccid.isEmpty()) extraIccid = ", ICCID: " + sIccid;
					parameters.put("IMEI", "IMEI: " + sImei + extraIccid);
				} else
					parameters.put("IMEI","IMEI: "+sImei);
				parameters.put("hwVersion","Номер версии ПО: "+XmlReportCreator.GetHwVersion(hwVer));
				parameters.put("contractHourAndDay","Контрактный час: "+contractHour);				
			}
			parameters.put("swVersion",AboutController.GetUpVersionStr(Controller.UP_VERSION_HI,Controller.UP_VERSION_LOW,Controller.UP_VERSION_DATE));
			// JREmptyDataSource supplies a single empty record, so the main report section prints
			// once.
			JasperPrint print = JasperFillManager.fillReport(jasperReport, parameters, new JREmptyDataSource());		
			JRViewer viewer = new JRViewer(print);
			viewer.setOpaque(true);
			viewer.setVisible(true);
			add(viewer);
			this.setVisible(true);
			// ORs in MAXIMIZED_BOTH and keeps the frame's other state bits.
			this.setExtendedState(this.getExtendedState() | JFrame.MAXIMIZED_BOTH );	   
			System.out.print("Done!");
		} catch (JRException e) {	  
			e.printStackTrace();
		}
	}

}
