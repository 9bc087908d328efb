package online.seldavia.widget;

/** 小尺寸组件，逻辑全在 BaseWidgetProvider。 */
public class SmallWidgetProvider extends BaseWidgetProvider {}
