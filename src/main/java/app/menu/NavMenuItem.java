package app.menu;

/**
 * One row of the drawer menu. type: 0 titled row with icon, 1 title-only sub row, 2 separator.
 */
public class NavMenuItem {
    public int type;
    public int iconResId;
    public String title;

    public NavMenuItem(int iconResId, String title) {
        this.type = 0;
        this.iconResId = iconResId;
        this.title = title;
    }
}
