/**
 * Keeps seven menu labels, read as strings 1 to 7 from the "menu" resources in the configured
 * language, plus a selected index starting at 0. menuDown and menuUp move the selection with
 * wraparound, and setSelected ignores indices outside the labels.
 */
public class GameMenu {
    private ConfigParameters configParameters = new ConfigParameters();
    private ResourceManager rm = new ResourceManager("menu", configParameters.get("language"));
    private String[] menuItem = new String[7];
    private int menuSelected;
    private int menuItemCount;

    public GameMenu() {
        menuItem[0] = rm.getString(1);
        menuItem[1] = rm.getString(2);
        menuItem[2] = rm.getString(3);
        menuItem[3] = rm.getString(4);
        menuItem[4] = rm.getString(5);
        menuItem[5] = rm.getString(6);
        menuItem[6] = rm.getString(7);
        menuSelected = 0;
        menuItemCount = menuItem.length;
    }

    public int getCount() {
        return menuItemCount;
    }

    public String getItem(int i) {
        if (i < menuItemCount && i >= 0) {
            return menuItem[i];
        } else {
            // An out-of-range index returns resource string 8 instead of throwing.
            return rm.getString(8);
        }
    }

    public int getSelected() {
        return menuSelected;
    }

    public void setSelected(int i) {
        if (menuItemCount > i && i >= 0) {
            menuSelected = i;
        }
    }

    public void menuDown() {
        menuSelected++;
        // With 7 items, moving down from 6 gives 7, which wraps to 0.
        if (menuSelected >= menuItemCount) {
            menuSelected = 0;
        }
    }

    public void menuUp() {
        menuSelected--;
        if (menuSelected < 0) {
            // Moving up from 0 gives -1, which wraps to the last index, 6.
            menuSelected = menuItemCount - 1;
        }
    }

    public void setItem(int i, String item) {
        menuItem[i] = item;
    }

}
