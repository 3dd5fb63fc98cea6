/*
 * Keeps one shared, lazily created instance that screens reach through getManager to read and
 * write the central's settings, the colours, the toolbar, the user and the trip's GPS, origin and
 * destination addresses. Colours are held as hex strings. loadColors fills any that are still
 * empty from the colour resources, then buildLists turns them into tint lists, so those getters
 * return null until it has run. reset swaps in a new instance, so later getManager calls see empty
 * defaults. There are also small helpers: a reflective resource lookup, street-type expansion, a
 * programmed-service countdown check and a height animation.
 */
package es.telsato.ZGZsidustaxi4you;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import es.telsato.ZGZsidustaxi4you.entities.Address;
import es.telsato.ZGZsidustaxi4you.entities.ExpedientEntity;
import es.telsato.ZGZsidustaxi4you.entities.Restriction;
import es.telsato.ZGZsidustaxi4you.entities.UserAddresses;
import es.telsato.ZGZsidustaxi4you.widget.SliderItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * App-wide state: the central's configuration, its colours, the toolbar, the user and the chosen
 * addresses.
 */
public class Manager {

    /**
     * Shared instance; it stays null until the first getManager call creates it.
     */
    private static Manager manager;

    public Central central = new Central();
    public Colors colors = new Colors();
    public ToolbarManager toolbar = new ToolbarManager();
    public User user = new User();
    public Permissions permissions = new Permissions();

    /**
     * GPS position and the two ends of the trip. Each starts as an empty Address, whose zero
     * coordinates make checkAddress false.
     */
    public Address gpsLocation = new Address();
    public Address origenAddress = new Address();
    public Address destinationAddress = new Address();

    public ArrayList<SliderItem> sliderItems = new ArrayList<>();
    public boolean loaded;
    public int smsRetries;
    public boolean isBackgrounded;

    // Fallback main colour and the splash's look before the configuration arrives (set by loadColors)
    public String defaultColor = "";
    public String splashBackgroundColor = "";
    public int splashLogo = R.drawable.zgz42;

    // Payment settings: no licence is configured in this build
    public String redsysLicense = "";
    public String redsysFuc = "";
    public String redsysTerminal = "";

    // POI code -> icon
    public HashMap<String, Integer> iconList = new HashMap<>();

    /**
     * Registers icons for the point-of-interest codes HOS, EST and AER. Any other code has no
     * entry, so iconList.get returns null for it.
     */
    private Manager() {
        iconList.put("HOS", R.drawable.poi_hospital);
        iconList.put("EST", R.drawable.poi_station);
        iconList.put("AER", R.drawable.poi_airport);
    }

    public static Manager getManager() {
        if (manager == null) {
            manager = new Manager();
        }
        return manager;
    }

    // Fresh state for the next start
    public void reset() {
        // Only the static reference changes. Later getManager calls get the new object with empty
        // defaults, while any Manager reference kept earlier still points at the old one.
        manager = new Manager();
    }

    /**
     * Value of the static int field called name in c (e.g. a string resource of R.string), or 0.
     */
    public static int getId(String name, Class<?> c) {
        // Finds the field by reflection and reads it statically with getInt(null). A missing name,
        // an instance field or a non-int field each throws and ends up as 0, so callers must read
        // 0 as not found.
        try {
            Field field = c.getDeclaredField(name);
            return field.getInt(null);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Colours not yet sent by the server are taken from the colour resources, then the lists are
     * rebuilt.
     */
    public void loadColors(Activity activity, Resources resources) {
        // Without an activity the colours are resolved with no theme.
        Resources.Theme theme = activity != null ? activity.getTheme() : null;
        // Only empty entries are filled, so colours already set, for example from the server
        // configuration, win over the resources.
        if (colors.mainColor.isEmpty()) colors.mainColor = hexColor(resources, R.color.mainColor, theme);
        if (colors.secondaryColor.isEmpty()) colors.secondaryColor = hexColor(resources, R.color.secondaryColor, theme);
        if (colors.aux1Color.isEmpty()) colors.aux1Color = hexColor(resources, R.color.aux1Color, theme);
        if (colors.aux2Color.isEmpty()) colors.aux2Color = hexColor(resources, R.color.aux2Color, theme);
        if (colors.text1Color.isEmpty()) colors.text1Color = hexColor(resources, R.color.text1Color, theme);
        if (colors.text2Color.isEmpty()) colors.text2Color = hexColor(resources, R.color.text2Color, theme);
        // Unlike the six colours above, defaultColor and the splash background always take the
        // resource main colour, whatever was set before.
        defaultColor = hexColor(resources, R.color.mainColor, theme);
        splashBackgroundColor = defaultColor;
        // This must come last. buildLists parses every colour but text1Color, and Color.parseColor
        // throws on a string it can't read, such as an empty one.
        colors.buildLists();
    }

    private static String hexColor(Resources resources, int id, Resources.Theme theme) {
        // Masks off the alpha byte and prints six upper-case hex digits, so the ARGB value
        // 0x801A2B3C becomes "#1A2B3C" and any transparency is dropped.
        return String.format("#%06X", 0xFFFFFF & resources.getColor(id, theme));
    }

    public void refreshToolbarColors() {
        Toolbar t = toolbar.getToolbar();
        // Does nothing before setToolbar or before the colours are filled. The title colour comes
        // from text2Color, which loadColors fills together with mainColor.
        if (t == null || colors.mainColor.isEmpty()) {
            return;
        }
        t.setBackgroundColor(Color.parseColor(colors.mainColor));
        t.setTitleTextColor(Color.parseColor(colors.text2Color));
    }

    // Street type abbreviation -> long form followed by a space ("Av" -> "Avenida ")
    public String getLongAddress(String shortType) {
        // The match is case-sensitive. An unknown type comes back as given, with no trailing
        // space, so "Gta" stays "Gta".
        switch (shortType) {
            case "C":
                return "Calle ";
            case "Av":
                return "Avenida ";
            case "Pza":
                return "Plaza ";
            case "Ps":
                return "Paseo ";
            case "Ctra":
                return "Carretera ";
            case "Cno":
                return "Camino ";
            case "Rda":
                return "Ronda ";
            default:
                return shortType;
        }
    }

    /**
     * True when the first (earliest) programmed service's countdown, its start minus the central's
     * advance minus now, is under one hour.
     */
    public boolean checkCloserProgrammed() {
        // Only element 0 is looked at, so the list must already be sorted earliest first, which is
        // the order ExpedientEntity.compareTo gives.
        if (user.programmedServices == null || user.programmedServices.isEmpty()) {
            return false;
        }
        // advance is in minutes. A start at 10:00 with advance 15 gives 09:45, so at 09:00 the
        // countdown is 45 minutes and the result is true. A start already past gives a negative
        // countdown and also true. An unreadable start (Long.MAX_VALUE) gives false.
        long countdown = user.programmedServices.get(0).getStartTime() - central.advance * 60000L
                - Calendar.getInstance().getTimeInMillis();
        return countdown < 60 * 60 * 1000L;
    }

    // Animates the view's height from currentHeight to newHeight
    public void slideView(final View view, int currentHeight, int newHeight) {
        // Runs for 300 ms. On each frame it writes the animated value into the view's layout
        // params and requests a layout, so the view must already have layout params.
        ValueAnimator animator = ValueAnimator.ofInt(currentHeight, newHeight).setDuration(300);
        animator.addUpdateListener(animation -> {
            view.getLayoutParams().height = (int) animation.getAnimatedValue();
            view.requestLayout();
        });
        animator.start();
    }

    /**
     * The central's settings. advance is the lead time in minutes that checkCloserProgrammed takes
     * off a programmed start.
     */
    public static class Central {
        public String name = "";
        public String companyName = "";
        public boolean active;
        public String errorCode = "";
        public int immediate;
        public int programmed;
        public String deltaTimeProgrammed = "";
        public int maxProgrammedDays;
        public int advance;
        public String logoUrl;
        public Bitmap logoBitmap;
        public String logoDescription = "";
        public int paymentMode;
        public String privatePolicyUrl = "";
        public ArrayList<Restriction> restrictionList = new ArrayList<>();
        public String contactPhone = "";
        public String phonesWhenNotFound = "";
        public String suggestedProvince = "";
        public String provinceCode = "";
        public String defaultLatitude = "";
        public String defaultLongitude = "";
    }

    /**
     * Colours are "#RRGGBB" strings. buildLists makes the ColorStateList fields from them, and
     * those fields stay null until it runs. text1Color gets no list.
     */
    public static class Colors {
        public String mainColor = "";
        public String secondaryColor = "";
        public String aux1Color = "";
        public String aux2Color = "";
        public String text1Color = "";
        public String text2Color = "";

        private ColorStateList mainColorList;
        private ColorStateList secondaryColorList;
        private ColorStateList aux1ColorList;
        private ColorStateList aux2ColorList;
        private ColorStateList text2ColorList;

        void buildLists() {
            mainColorList = ColorStateList.valueOf(Color.parseColor(mainColor));
            secondaryColorList = ColorStateList.valueOf(Color.parseColor(secondaryColor));
            aux1ColorList = ColorStateList.valueOf(Color.parseColor(aux1Color));
            aux2ColorList = ColorStateList.valueOf(Color.parseColor(aux2Color));
            text2ColorList = ColorStateList.valueOf(Color.parseColor(text2Color));
        }

        public ColorStateList getMainColorList() {
            return mainColorList;
        }

        public ColorStateList getSecondaryColorList() {
            return secondaryColorList;
        }

        public ColorStateList getAux1ColorList() {
            return aux1ColorList;
        }

        public ColorStateList getAux2ColorList() {
            return aux2ColorList;
        }

        public ColorStateList getText2ColorList() {
            return text2ColorList;
        }

        // The grey of disabled fields and buttons
        public ColorStateList getDisabledColorList() {
            // A new list is built on each call rather than cached.
            return ColorStateList.valueOf(Color.parseColor("#AAAAAA"));
        }
    }

    /**
     * The activity's toolbar, shared by every screen.
     */
    public static class ToolbarManager {
        /**
         * Null until setToolbar is called. Every method below except getToolbar checks for null
         * and then does nothing.
         */
        private Toolbar toolbar;

        public void setToolbar(Toolbar toolbar) {
            this.toolbar = toolbar;
        }

        public Toolbar getToolbar() {
            return toolbar;
        }

        public void showToolbar() {
            if (toolbar != null) toolbar.setVisibility(View.VISIBLE);
        }

        public void hideToolbar() {
            if (toolbar != null) toolbar.setVisibility(View.GONE);
        }

        public void setTitle(String title) {
            if (toolbar != null) toolbar.setTitle(title);
        }

        // Removes the navigation icon and the menu items a screen added; the navigation listener stays
        public void clearToolbarButtons() {
            if (toolbar == null) {
                return;
            }
            toolbar.setNavigationIcon(null);
            toolbar.getMenu().clear();
        }

        /**
         * Clearing before the title removes the previous screen's icon and menu items, so a screen
         * that wants its own icon must set it after this call.
         */
        public void show(String title) {
            showToolbar();
            clearToolbarButtons();
            setTitle(title);
        }
    }

    public static class User {
        public String phone = "";
        public String name = "";
        public String email = "";
        public boolean shareEmail;
        public boolean acceptTerms;
        public UserAddresses userAddresses = new UserAddresses();
        public ArrayList<ExpedientEntity> immediateServices = new ArrayList<>();
        public ArrayList<ExpedientEntity> servedServices = new ArrayList<>();
        public ArrayList<ExpedientEntity> programmedServices = new ArrayList<>();
    }

    // PackageManager results
    public static class Permissions {
        /**
         * Both start as denied. The fields hold PackageManager permission results.
         */
        public int LOCATION = PackageManager.PERMISSION_DENIED;
        public int CALL = PackageManager.PERMISSION_DENIED;
    }
}
