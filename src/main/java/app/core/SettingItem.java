package app.core;

/** One row of a settings list; iconRes 0 marks a section header. */
public class SettingItem {
    public int iconRes;
    public String title;
    // right-hand text
    public String value;
    // line under the title (storage sync info)
    public String info;

    public SettingItem(int iconRes, String title, String value) {
        this.iconRes = iconRes;
        this.title = title;
        this.value = value;
    }
}
