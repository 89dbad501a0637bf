package sample;

/**
 * One parameter row: the instant value plus hour, day and month totals. Every boxed field starts
 * at zero, not null.
 */
public class InstantViewItem {

	public InstantViewItem(String paramName, String format) {

		ParamName = paramName;
		this.format= format;
	}

	String ParamName;

	Boolean isLongVal= false;
	Boolean used= true;
	Boolean used2= false;

	Float iv= 0f; // мгновенное значение
	Float ch= 0f; // текущий час
	Float lh= 0f; // предыдущий час
	Float cd= 0f; // сегодня
	Float ld= 0f; // вчера
	Float cm= 0f; // текущий месяц
	Float lm= 0f; // прошлый месяц

	Long lvalue= 0L;
	Double dvalue= 0.0;
	String format= "";
}
