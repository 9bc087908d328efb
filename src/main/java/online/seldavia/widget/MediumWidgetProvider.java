/*
 * Medium-size widget provider; all behaviour comes from BaseWidgetProvider.
 */
package online.seldavia.widget;

public class MediumWidgetProvider extends BaseWidgetProvider {
}
