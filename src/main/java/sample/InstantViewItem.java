package sample;

public class InstantViewItem {

	public InstantViewItem(String paramName, String format) {

		ParamName = paramName;
		this.format= format;
	}

	String ParamName;

	Boolean isLongVal= false;
	Boolean used= true;
	Boolean used2= false;

	Float iv= new Float(0); // мгновенное значение
	Float ch= new Float(0); // текущий час
	Float lh= new Float(0); // предыдущий час
	Float cd= new Float(0); // сегодня
	Float ld= new Float(0); // вчера
	Float cm= new Float(0); // текущий месяц
	Float lm= new Float(0); // прошлый месяц

	Long lvalue= new Long(0);
	Double dvalue= new Double(0);
	String format= "";
}
