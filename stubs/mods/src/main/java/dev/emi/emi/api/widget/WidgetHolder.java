// Stand-in for EMI's WidgetHolder: what a recipe adds its widgets to.
package dev.emi.emi.api.widget;

public interface WidgetHolder {
    int getWidth();

    int getHeight();

    <T extends Widget> T add(T widget);
}
