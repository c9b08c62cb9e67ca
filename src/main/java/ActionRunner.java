/*
 * Runs one user command away from the event callback: the constructor snapshots the midlet's
 * current command and screen, and run() compares that pair by reference against the midlet's
 * command and screen fields in a long chain of independent if blocks. Each block builds or
 * rebuilds a screen, reads or writes named records through WeatherForecast, or fetches data
 * through Locator, PlaceSearch, CityIndex, Downloader and DeviceInfo, then shows the result
 * through Navigator. Most blocks bracket slow work with Navigator.showWait and hideWait unless
 * midlet.noAlert is set, and the weather and location blocks also raise midlet.working while they
 * run. All state lives on the shared midlet object, so a block that stores a screen or item there
 * defines what later commands find. Any Throwable that escapes a block is reported once through
 * midlet.showError.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Image;

/**
 * As a Thread, run() executes on its own thread once started. Each instance serves exactly one
 * command, because the command and screen are read only in the constructor.
 */
final class ActionRunner extends Thread {

    /**
     * Application object that owns every screen, command, item and flag that run() reads or
     * replaces.
     */
    private final main midlet;
    /**
     * Captured from midlet.currentCommand at construction, so later changes to currentCommand do
     * not affect this runner.
     */
    private Command2 command;
    /**
     * Screen that was current when the command fired. The same command, such as
     * ChoiceList.okCommand or cmdUseCity, is told apart by comparing this reference with the
     * midlet's screen fields.
     */
    private MenuCanvas displayable;

    /**
     * Must be built after the midlet has set currentCommand and currentScreen for this event,
     * since both are copied here and never read again.
     */
    ActionRunner(main m) {
        midlet = m;
        command = midlet.currentCommand;
        displayable = midlet.currentScreen;
    }

    /**
     * The tests below are not an else-if chain: each condition is checked in order, so a command
     * that satisfies several conditions runs every matching block. A return inside a block skips
     * all later tests. The outer catch turns any failure into one error message.
     */
    public final void run() {
        try {
            // Exit path: saves the last city name, the voice path field and the settings before
            // asking the platform to destroy the midlet, so the next start can restore them.
            if (command == midlet.exitCommand) {
                if (!midlet.noAlert) Navigator.showWait();
                WeatherForecast.writeRecord("last", WeatherForecast.cityName);
                WeatherForecast.writeRecord("path", midlet.voicePathField.getValue());
                midlet.saveSettings();
                try {
                    boolean[] settings = midlet.settingsList.getChecked();
                    // When the first entry of settingsList is checked, an alarm is registered for
                    // the class named main through PushRegistry. Any failure, for example where
                    // push alarms are unsupported, is swallowed so the exit still completes.
                    if (settings[0])
                        PushRegistry.registerAlarm("main", 30000);
                }
                catch (Throwable e) {}

                // The wait indicator is hidden before notifyDestroyed so it is not left on screen.
                if (!midlet.noAlert) Navigator.hideWait();
                midlet.notifyDestroyed();
            }
            // Version check from the settings screen: downloads the application descriptor, finds
            // its MIDlet-Version line and shows the installed version next to the downloaded one.
            if (command == midlet.checkCommand && displayable == midlet.settingsForm) {
                if (!midlet.noAlert) Navigator.showWait();
                try {
                    HttpConnection c = (HttpConnection) Connector.open("http://weather-app.example/Weather.jad");
                    c.setRequestMethod("GET");
                    // The User-Agent is the device platform property followed by a slash and a
                    // random number from Random.nextInt passed through Math.abs.
                    c.setRequestProperty("User-Agent", System.getProperty("microedition.platform") + "/" + Math.abs(new Random().nextInt()));
                    c.setRequestProperty("Accept-Language", "ru-ru,ru;");
                    // Only an HTTP 200 response is parsed; for any other status the block shows
                    // nothing and goes on to hide the wait indicator.
                    int code = c.getResponseCode();
                    if (code == HttpConnection.HTTP_OK) {
                        InputStream inp = c.openInputStream();

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte re[] = new byte[128];
                        int res = 0;
                        // Reads the body in chunks of up to 128 bytes until read returns -1. A
                        // read can return fewer bytes than asked, so only res bytes of each chunk
                        // are copied into baos.
                        do {
                            if ((res = inp.read(re, 0, 128)) != -1) {
                                baos.write(re, 0, res);
                            }
                        }
                        while (res != -1);

                        byte[] data = baos.toByteArray();
                        inp.close();
                        c.close();

                        // new String(byte[]) decodes with the platform default encoding. The
                        // descriptor is then split into lines on "\n".
                        String desc = new String(data);
                        String[] lines = WeatherForecast.splitString(desc, "\n");
                        for (int j = 0; j < lines.length; j++) {
                            if (lines[j].startsWith("MIDlet-Version")) {
                                // For a line such as "MIDlet-Version: 1.2.3", splitting on ":" is
                                // expected to give " 1.2.3" in pair[1], which is shown trimmed.
                                // Only the first matching line is used because of the break.
                                String[] pair = WeatherForecast.splitString(lines[j], ":");
                                midlet.showDialog("Информация о версиях","Ваша версия: " + midlet.getAppProperty("MIDlet-Version").trim() + "\nПоследняя версия: " + pair[1].trim(), 4000);
                                break;
                            }
                        }
                    }

                }
                catch (Throwable e) {
                    // Network, parse and index errors all end here as one error message, and the
                    // wait indicator is still hidden below.
                    midlet.showError(e.toString());
                }

                if (!midlet.noAlert) Navigator.hideWait();
            }
            // Hands the descriptor address to the platform through platformRequest, then calls
            // Geo.reset(). Any failure is ignored.
            if (command == midlet.downloadCommand) {
                try {
                    midlet.platformRequest("http://weather-app.example/Weather.jad");
                    Geo.reset();
                }
                catch (Throwable e) {
                }
            }
            // Shows a static map of the current position from the location screen. The image size
            // follows weatherForm's width and height, and lastScreen is set to geoForm before
            // showLinks runs.
            if (command == midlet.cmdGeoMap && displayable == midlet.geoForm) {
                midlet.lastScreen = midlet.geoForm;
                if (!midlet.noAlert) Navigator.showWait();
                String url = "http://maps.google.com/maps/api/staticmap?maptype=hybrid&zoom=17" + "&size=" + main.instance.weatherForm.getWidth() + "x" + main.instance.weatherForm.getHeight();
                // %7C is the URL encoding of '|', which separates the marker options (colour,
                // label, position) in the query string.
                url = url + "&markers=color:red%7Clabel:A%7C" + Locator.latitude + ',' + Locator.longitude;
                url = url + "&sensor=false";
                midlet.showLinks(new String[]{"", url}, true);

                if (!midlet.noAlert) Navigator.hideWait();
            }
            // "Where am I" screen: Locator.refresh and Locator.locate run first so every getter
            // below reads fresh values. midlet.working stays true until the screen is shown.
            if (command == midlet.whereAmICommand && displayable == midlet.weatherForm) {
                if (!midlet.noAlert) Navigator.showWait();
                midlet.working = true;

                Locator.refresh();
                Locator.locate();
                // geoForm is built new on every call with its three commands and main.instance as
                // listener. onMetricsChanged is called before any text is added.
                midlet.geoForm = (FormScreen) ScreenFactory.create(new FormScreen("Местоположение"));
                midlet.geoForm.addCommand(midlet.backCommand);
                midlet.geoForm.addCommand(midlet.cmdUseCity);
                midlet.geoForm.addCommand(midlet.cmdGeoMap);
                midlet.geoForm.setListener(main.instance);
                midlet.geoForm.onMetricsChanged();

                // The cell block appears only when a cell code is known; the signal strength line
                // is added only when DeviceInfo reports a non-empty value.
                if (!Locator.isEmpty(Locator.cellCode)) {
                    if (!Locator.isEmpty(DeviceInfo.getSignalStrength())) {
                        midlet.geoForm.addText("Нетмонитор: \n" + "Код страны: " + Locator.countryCode + " \nКод сети: " + Locator.networkCode + " \nКод соты: " + Locator.cellCode + " \nКод БC: " + Locator.lacCode + " \nСила сигнала: " + DeviceInfo.getSignalStrength() + " \n");
                    }
                    else {
                        midlet.geoForm.addText("Нетмонитор: \n" + "Код страны: " + Locator.countryCode + " \nКод сети: " + Locator.networkCode + " \nКод соты: " + Locator.cellCode + " \nКод БС: " + Locator.lacCode + " \n");
                    }
                }
                // tmp is reused for each DeviceInfo string, and each one is appended only when
                // Locator.isEmpty says it holds something.
                String tmp;
                if (!Locator.isEmpty(tmp = DeviceInfo.getPlatformInfo())) {
                    midlet.geoForm.addText(tmp + "\n");
                }
                if (!Locator.isEmpty(tmp = DeviceInfo.getNetworkInfo())) {
                    midlet.geoForm.addText(tmp + "\n");
                }
                if (!Locator.isEmpty(tmp = DeviceInfo.getOperatorInfo())) {
                    midlet.geoForm.addText(tmp + "\n");
                }
                if (!Locator.isEmpty(tmp = DeviceInfo.getLocationInfo())) {
                    midlet.geoForm.addText(tmp + "\n");
                }
                if (!Locator.isEmpty(tmp = DeviceInfo.getPowerInfo())) {
                    midlet.geoForm.addText(tmp + "\n");
                }
                if (!Locator.isEmpty(tmp = DeviceInfo.getDeviceInfo())) {
                    midlet.geoForm.addText(tmp + "\n");
                }
                // Street, city, region, country, coordinates and altitude lines are always added,
                // even when the Locator getters return empty text.
                midlet.geoForm.addText("Улица: " + Locator.getStreet().concat(" \n"));

                midlet.geoForm.addText("Город: " + Locator.getCity().trim().concat(" \n"));

                midlet.geoForm.addText("Область: " + Locator.getRegion().concat(" \n"));

                midlet.geoForm.addText("Страна: " + Locator.getCountry().concat(" \n"));

                midlet.geoForm.addText("Долгота: " + Locator.getLongitude().concat(" \n"));

                midlet.geoForm.addText("Широта: " + Locator.getLatitude().concat(" \n"));

                midlet.geoForm.addText("Высота над у.м.: " + Locator.getAltitude().concat(" м \n"));

                // The step count is read only when the sensor version property exists and is not
                // the literal text "null". Sensors.getValue(3) is skipped again when it is empty,
                // "null" or "0".
                String ver = System.getProperty("microedition.sensor.version");
                if (ver != null && ver.length() != 0 && !ver.equals("null")) {
                    String steps = Sensors.getValue(3);
                    if (steps != null && steps.length() != 0 && !steps.equals("null") && !steps.equals("0")) {
                        midlet.geoForm.addText("Сегодня пеших шагов: " + String.valueOf(steps) + " \n");
                    }
                }
                // The wait indicator is hidden before the slide starts. working is cleared and
                // updateMenu runs only after geoForm is current.
                if (!midlet.noAlert) Navigator.hideWait();
                Navigator.showScreenWithSlide(midlet.geoForm, Navigator.slideForward);
                midlet.working = false;
                midlet.updateMenu();
            }

            // Menu
            if (command == midlet.moreCommand) {
                // Builds the "Еще" menu. Its items depend on Locator.isAdvanced and on whether the
                // country code is "255", which enables the extra last item and is kept in
                // midlet.bankEnabled. For example, advanced with code "255" gives eight items, and
                // neither gives four.
                if (!midlet.noAlert) Navigator.showWait();

                // refresh runs before isAdvanced and getCountryCode, so both read current network
                // data.
                Locator.refresh();
                boolean advanced = Locator.isAdvanced();
                midlet.bankEnabled = Locator.getCountryCode().equals("255");
                if (midlet.bankEnabled)
                    midlet.menuChoice = new ChoiceList("Еще", 3,
                            advanced ?
                            new String[]{"Графики",
                            "Астролаборатория",
                            "Гороскоп",
                            "Финансы",
                            "Поиск мест",
                            "Панорамы",
                            "Маршруты",
                            "Банкоматы"} : new String[]{"Графики",
                            "Астролаборатория",
                            "Гороскоп",
                            "Финансы",
                            "Банкоматы"}, null);
                else
                    midlet.menuChoice = new ChoiceList("Еще", 3,
                            advanced ?
                            new String[]{"Графики",
                            "Астролаборатория",
                            "Гороскоп",
                            "Финансы",
                            "Поиск мест",
                            "Панорамы",
                            "Маршруты"} : new String[]{"Графики",
                            "Астролаборатория",
                            "Гороскоп",
                            "Финансы"}, null);

                // In advanced mode the position is located after the list is built, so the search,
                // panorama and route items chosen next have coordinates to work with.
                if (advanced)
                    Locator.locate();
                // The list is created new on every open, so its commands and listener must be
                // attached each time.
                midlet.menuChoice.addCommand(midlet.backCommand);
                midlet.menuChoice.setListener(main.instance);
                if (!midlet.noAlert) Navigator.hideWait();
                Navigator.showScreenWithSlide(midlet.menuChoice, Navigator.slideForward);
            }

            // A choice from the "Еще" menu is dispatched by the selected item's text, not its
            // index, because the item set changes with bankEnabled and advanced mode. The labels
            // compared below must match those built in the moreCommand block exactly.
            if (command == ChoiceList.okCommand && displayable == midlet.menuChoice) {
                // When noAlert is set, no wait indicator is shown and System.gc() is requested
                // instead.
                if (!midlet.noAlert) Navigator.showWait();
                else
                    System.gc();
                int result = midlet.menuChoice.getSelectedIndex();
                String seltitle = (midlet.menuChoice.getString(result));
                // lastScreen is set to the menu before any branch opens a new screen.
                midlet.lastScreen = midlet.menuChoice;
                // Charts: loads the city index for the current city name in lower case and keeps
                // the last key whose trimmed, lower-cased form starts with that name. Hashtable
                // enumeration order is unspecified, so with several matches any one of them may be
                // kept. tmpName stays "" when nothing matches.
                if (seltitle.equals("Графики")) {
                    String tmpName = "";
                    if (!midlet.noAlert) Navigator.showWait();
                    String query = WeatherForecast.cityName.toLowerCase();
                    CityIndex.index.load(query);
                    // With no index loaded, run() returns here and no later block is tested.
                    if (CityIndex.index.entries == null) return;
                    Enumeration en = CityIndex.index.entries.keys();
                    while (en.hasMoreElements()) {
                        String link = (String) en.nextElement();
                        String str = link.toLowerCase();
                        str = str.trim();
                        if (str.startsWith(query)) {
                            tmpName = link;
                        }
                    }

                    // The index is cleared before the lookup so its entries are not kept in
                    // memory.
                    CityIndex.index.clear();
                    // lookupCityId turns the chosen name into the numeric id placed in each image
                    // address. showLinks receives alternating title and address pairs, three pairs
                    // here.
                    int cityHash = WeatherForecast.lookupCityId(tmpName);

                    midlet.showLinks(new String[]{"График ветра на 9 дней", "http://informer.gismeteo.ru/G" + cityHash + "-W1.GIF",
                              "График давления на 9 дней", "http://informer.gismeteo.ru/G" + cityHash + "-P.GIF",
                              "График температуры на 9 дней",
                              "http://informer.gismeteo.ru/G" + cityHash + "-1.GIF"}, false);

                    if (!midlet.noAlert) Navigator.hideWait();
                    // Returns at once, so no later branch or block runs for this selection.
                    return;
                }
                // Astrolab: finds coordinates for WeatherForecast.cityQuery and shows the details
                // Geo computes for them.
                if (seltitle.equals("Астролаборатория")) {
                    midlet.helpForm = new FormScreen("Астролаборатория");

                    Geo g = new Geo();
                    double[] data = new double[]{0.0, 0.0};

                    // The query is widened to a saved list entry that starts with it; when several
                    // entries match, the last one wins.
                    String query = WeatherForecast.cityQuery;
                    try {
                        String[] citylist = WeatherForecast.splitString(WeatherForecast.readRecord("list"), "\n");
                        for (int p = 0; p < citylist.length; p++) {
                            if (citylist[p].startsWith(query))
                                query = citylist[p];
                        }
                        // Coordinates are cached in a record named after the decimal text of
                        // query.hashCode(); a hash of -1234 gives the record name "-1234", holding
                        // "lat,lon". On a cache miss Locator.geocode is asked and its result is
                        // written back.
                        if (WeatherForecast.recordExists(query.hashCode() + "")) {
                            String[] pair = WeatherForecast.splitString(WeatherForecast.readRecord(query.hashCode() + ""), ",");
                            data[0] = Double.parseDouble(pair[0]);
                            data[1] = Double.parseDouble(pair[1]);
                        }
                        else {
                            String[] pair = Locator.geocode(query);
                            data[0] = Double.parseDouble(pair[0]);
                            data[1] = Double.parseDouble(pair[1]);
                            WeatherForecast.writeRecord(query.hashCode() + "", "" + data[0] + "," + data[1]);
                        }
                    }
                    catch (Exception e) {
                    }
                    g.latitude = data[0];
                    g.longitude = data[1];

                    midlet.helpForm.addText(query + "\n");
                    midlet.helpForm.addText("Широта " + g.latitude + ", долгота " + g.longitude + "\n");
                    // fillDetails is given a 16-slot array, and every slot is appended as one
                    // line. A slot left null prints as "null" through string concatenation.
                    String[] output = new String[16];

                    g.fillDetails(output);
                    for (int p = 0; p < output.length; p++)
                        midlet.helpForm.addText(output[p] + "\n");

                    midlet.helpForm.addCommand(midlet.backCommand);
                    midlet.helpForm.setListener(main.instance);
                    if (!midlet.noAlert) Navigator.hideWait();
                    Navigator.showScreenWithSlide(midlet.helpForm, Navigator.slideForward);
                }
                else if (seltitle.equals("Гороскоп")) {
                    // Horoscope: loadHoroscope returns a flat Vector of alternating title and
                    // link. It is copied into midlet.horoscopeEntries so the selection handler can
                    // find the link later.
                    if (!midlet.noAlert) Navigator.showWait();
                    Vector entries = PlaceSearch.loadHoroscope();
                    midlet.horoscopeEntries = new String[entries.size()];
                    entries.copyInto(midlet.horoscopeEntries);
                    // Emptying the Vector after copyInto does not affect the array, which already
                    // holds the references.
                    entries.removeAllElements();
                    midlet.horoscopeList = new ChoiceList("Гороскоп", 3, null, null);
                    // Even entries are titles, odd entries are their links
                    for (int h = 0; h < midlet.horoscopeEntries.length - 1; h++) {
                        // Only even indices, the titles, become list items. The loop stops before
                        // the last index, so a trailing title without a link is left out; six
                        // entries give titles at 0, 2 and 4.
                        if (h % 2 == 0)
                            midlet.horoscopeList.append(midlet.horoscopeEntries[h], null);
                    }

                    midlet.horoscopeList.addCommand(midlet.backCommand);
                    midlet.horoscopeList.setListener(main.instance);

                    if (!midlet.noAlert) Navigator.hideWait();
                    Navigator.showScreenWithSlide(midlet.horoscopeList, Navigator.slideForward);
                }
                else if (seltitle.equals("Финансы")) {
                    // Finance: three informer image addresses go to showLinks with false, the same
                    // flag the chart links use.
                    midlet.showLinks(new String[]{"http://www.ukrbanks.info/informer/nbu/nbu_informer_160x139.jpg", "http://www.rusbanks.info/informer/cbr/cbr_informer_160x139.jpg", "http://www.ukrbanks.info/informer/nbu/nbu_met_informer_150x160.jpg"}, false);
                    if (!midlet.noAlert) Navigator.hideWait();
                }
                else if (seltitle.equals("Поиск мест")) {
                    // Place search form: radius defaults to 500 metres and the keyword to a
                    // default place type. cmdSearchPlaces is created new here, so the
                    // cmdSearchPlaces test below matches only this newest command object.
                    midlet.searchForm = new FormScreen("Поиск");
                    midlet.radiusField = new TextFieldItem("Радиус (м)", "500", 10, 2);
                    midlet.keywordField = new TextFieldItem("Что ищем?", "Кафе", 500, 0);
                    midlet.cmdSearchPlaces = new Command2("Искать", 1);
                    midlet.searchForm.addItem(midlet.radiusField);
                    midlet.searchForm.addItem(midlet.keywordField);
                    midlet.searchForm.addCommand(midlet.backCommand);
                    midlet.searchForm.addCommand(midlet.cmdSearchPlaces);
                    midlet.searchForm.setListener(main.instance);

                    if (!midlet.noAlert) Navigator.hideWait();
                    Navigator.showScreenWithSlide(midlet.searchForm, Navigator.slideForward);
                }
                else if (seltitle.equals("Панорамы")) {
                    // The panorama form reuses the searchForm and radiusField fields, replacing
                    // any place search form built before; cmdFindPanoramas reads the radius from
                    // the replaced field.
                    midlet.searchForm = new FormScreen("Панорамы");
                    midlet.radiusField = new TextFieldItem("Радиус (м)", "500", 10, 2);
                    midlet.cmdFindPanoramas = new Command2("Найти", 1);
                    midlet.searchForm.addItem(midlet.radiusField);
                    midlet.searchForm.addCommand(midlet.backCommand);
                    midlet.searchForm.addCommand(midlet.cmdFindPanoramas);
                    midlet.searchForm.setListener(main.instance);

                    if (!midlet.noAlert) Navigator.hideWait();
                    Navigator.showScreenWithSlide(midlet.searchForm, Navigator.slideForward);
                }
                else if (seltitle.equals("Маршруты")) {
                    // Both route fields start with a template that shows the expected
                    // comma-separated address order.
                    midlet.routeFrom = new TextFieldItem("Точка старта", "Страна,Область,Город,Улица,1", 500,
                            0);
                    midlet.routeTo = new TextFieldItem("Точка назначения", "Страна,Область,Город,Улица,1", 500,
                            0);
                    midlet.routeForm = new FormScreen("Маршрут");
                    midlet.routeForm.addCommand(midlet.backCommand);
                    midlet.routeForm.addCommand(midlet.cmdRouteBuild);
                    midlet.routeForm.setListener(main.instance);

                    // The start field is then overwritten with the located address, built as
                    // country, region, city and street joined by commas.
                    midlet.routeFrom.setValue(Locator.getCountry().concat(",") + Locator.getRegion().concat(",") + Locator.getCity().concat(",") + Locator.getStreet());
                    midlet.routeForm.addItem(midlet.routeFrom);
                    midlet.routeForm.addItem(midlet.routeTo);

                    if (!midlet.noAlert) Navigator.hideWait();
                    Navigator.showScreenWithSlide(midlet.routeForm, Navigator.slideForward);
                }
                else if (seltitle.equals("Банкоматы")) {
                    // The cash machine screen is handed the menu list as its screen and shown by
                    // Downloader itself, so this branch does not hide the wait indicator.
                    Downloader bank = new Downloader(midlet.menuChoice);
                    bank.show();
                }
                else if (!midlet.noAlert) Navigator.hideWait();
            }

            // City name typed into the list title
            if (command == midlet.cmdBackspace && midlet.queryList.getTitle().length() > 0) {

                // The list title serves as the input buffer for a typed city name; this removes
                // its last character. The length test above keeps substring from running on an
                // empty title.
                midlet.queryList.setTitle(midlet.queryList.getTitle().substring(0, midlet.queryList.getTitle().length() - 1));
            }
            if (command == midlet.cmdClear) {
                // Clearing the title empties the typed query.
                midlet.queryList.setTitle("");
            }

            if (command == midlet.cmdAltInput) {

                // Letter picker: the list items come from upperLetters, and each OK appends one
                // letter to the list title.
                midlet.queryList = new ChoiceList("", 3,
                        midlet.upperLetters, null);
                midlet.queryList.addCommand(midlet.cmdBackspace);
                midlet.queryList.addCommand(midlet.cmdClear);
                midlet.queryList.addCommand(midlet.cmdFind);
                midlet.queryList.addCommand(midlet.backCommand);
                midlet.queryList.setListener(main.instance);

                Navigator.showScreenWithSlide(midlet.queryList, Navigator.slideForward);
            }

            if (command == ChoiceList.okCommand && displayable == midlet.queryList) {
                String prevTitle = midlet.queryList.getTitle();
                // The first letter is the selected item text from upperLetters; once the title is
                // non-empty, the letter at the same index in lowerLetters is used instead. For
                // example, choosing index 0 twice gives upperLetters[0] followed by
                // lowerLetters[0], so the two arrays must line up index by index.
                String addTitle = midlet.queryList.getString(midlet.queryList.getSelectedIndex());
                if (prevTitle.length() > 0)
                    addTitle = midlet.lowerLetters[midlet.queryList.getSelectedIndex()];
                midlet.queryList.setTitle(prevTitle + addTitle);
            }

            // Horoscope choice: searches the even indices of horoscopeEntries for the selected
            // title and takes the following element as its link. With duplicate titles the last
            // match wins; with none, both links stay empty strings.
            if (command == ChoiceList.okCommand && displayable == midlet.horoscopeList) {
                midlet.lastScreen = midlet.horoscopeList;
                if (!midlet.noAlert) Navigator.showWait();
                int townIndex = midlet.horoscopeList.getSelectedIndex();

                String title = midlet.horoscopeList.getString(townIndex);
                String[] links = new String[]{"", ""};
                for (int b = 0; b < midlet.horoscopeEntries.length - 1; b++) {
                    if (b % 2 == 0)
                        if (title.equals(midlet.horoscopeEntries[b])) {
                            links[0] = midlet.horoscopeEntries[b];
                            links[1] = midlet.horoscopeEntries[b + 1];
                        }
                }

                midlet.showLinks(links, true);

                if (!midlet.noAlert) Navigator.hideWait();
            }

            if (command == midlet.cmdRouteBuild) {
                if (!midlet.noAlert) Navigator.showWait();
                // buildRoute returns a Vector of String arrays: one per step, plus a final summary
                // element. The form is rebuilt so it offers step and map commands instead of the
                // input fields.
                midlet.routeSteps = Locator.buildRoute(midlet.routeFrom.getValue(), midlet.routeTo.getValue(), 0);
                midlet.routeForm = new FormScreen("Маршрут");
                midlet.routeForm.addCommand(midlet.cmdRouteStep);
                midlet.routeForm.addCommand(midlet.cmdRouteMap);
                midlet.routeForm.addCommand(midlet.backCommand);
                midlet.routeForm.setListener(main.instance);
                if (!midlet.routeSteps.isEmpty()) {
                    // The last element holds the route summary
                    String[] end = (String[]) midlet.routeSteps.elementAt(midlet.routeSteps.size() - 1);
                    midlet.routeForm.addText(String.valueOf(end[0]) + " (" + String.valueOf(end[2]) + ") \n");
                    midlet.routeForm.addText(String.valueOf(end[1]) + " (" + String.valueOf(end[3]) + ") \n");
                    midlet.routeForm.addText("Время: " + String.valueOf(end[4]).concat(" \n"));
                    midlet.routeForm.addText("Расстояние: " + String.valueOf(end[5]).concat(" \n"));
                    // The step count is size minus one because the summary is not a step.
                    midlet.routeForm.addText("Шагов: " + String.valueOf(midlet.routeSteps.size() - 1).concat(" \n"));

                    // Step labels are numbered from 1, so choice index i maps to routeSteps
                    // element i, the step shown as "Шаг: i+1".
                    String[] steps = new String[midlet.routeSteps.size() - 1];
                    for (int i = 0; i < steps.length; i++) {
                        steps[i] = "Шаг: " + String.valueOf(i + 1);
                    }
                    midlet.stepChoice = new ChoiceGroup("", 1, steps, null);
                    midlet.routeForm.addItem(midlet.stepChoice);

                }
                if (!midlet.noAlert) Navigator.hideWait();
                Navigator.showScreenWithSlide(midlet.routeForm, Navigator.slideForward);
            }

            // Shows one step: the index selected in stepChoice picks the matching step array, and
            // the form shows [4] and [6] separated by a slash, then [5].
            if (command == midlet.cmdRouteStep) {
                if (!midlet.noAlert) Navigator.showWait();
                midlet.stepForm = new FormScreen("Маршрут");
                midlet.stepForm.addCommand(midlet.backCommand);
                midlet.stepForm.setListener(main.instance);
                int index = 0;

                // Any failure, such as no stepChoice yet or a shorter step array, silently
                // abandons the step screen.
                try {
                    index = midlet.stepChoice.getSelectedIndex();
                    String[] results = (String[]) midlet.routeSteps.elementAt(index);
                    midlet.stepForm.addText("Шаг: " + String.valueOf(index + 1).concat(" \n"));
                    String[] step = (String[]) midlet.routeSteps.elementAt(index);
                    String[] pos1 = WeatherForecast.splitString(step[2], ",");

                    midlet.stepForm.addText(String.valueOf(results[4]) + "/" + String.valueOf(results[6]) + " \n");
                    midlet.stepForm.addText(String.valueOf(results[5]).concat(" \n"));

                    if (!midlet.noAlert) Navigator.hideWait();
                    Navigator.showScreenWithSlide(midlet.stepForm, Navigator.slideForward);
                }
                catch (Throwable e) {
                }
            }

            // Route map: collects the position in field [2] of every step except the trailing
            // summary into the polyline parameter of a static map request.
            if (command == midlet.cmdRouteMap) {
                midlet.lastScreen = midlet.routeForm;
                if (!midlet.noAlert) Navigator.showWait();
                String url = "http://static-maps.yandex.ru/1.x/?key=" + Locator.yandexKey + "&l=map&size=" + midlet.weatherForm.getWidth() + "," + midlet.weatherForm.getHeight() + "&pl=";
                for (int i = 0; i < midlet.routeSteps.size() - 1; i++) {
                    String[] steps = (String[]) midlet.routeSteps.elementAt(i);
                    // Each position is split on "," and written in swapped order, so "50.1,30.5"
                    // becomes "30.5,50.1,".
                    String[] point1 = WeatherForecast.splitString(steps[2], ",");
                    url += point1[1] + "," + point1[0] + ",";
                }
                // Drops the last character, which is the trailing comma after the final point;
                // with no steps it removes the '=' of "pl=" instead.
                url = url.substring(0, url.length() - 1);
                // The map image is added to the shared alertForm, which is then made full screen
                // and re-laid out before being shown.
                midlet.alertForm.addItem(new ImageItem(Downloader.loadImage(url, true), 1));
                midlet.alertForm.setFullScreen(true);
                midlet.alertForm.onMetricsChanged();

                if (!midlet.noAlert) Navigator.hideWait();
                Navigator.showScreenWithSlide(midlet.alertForm, Navigator.slideForward);
            }

            if (command == midlet.cmdFindPanoramas) {
                midlet.lastScreen = midlet.searchForm;
                if (!midlet.noAlert) Navigator.showWait();
                // Panoramas: the radius text is passed as typed, and the returned Vector is
                // flattened to an array for showLinks.
                Vector entries = PlaceSearch.searchPanoramio(midlet.radiusField.getValue());
                String[] lines = new String[entries.size()];
                entries.copyInto(lines);
                entries.removeAllElements();

                midlet.showLinks(lines, true);

                if (!midlet.noAlert) Navigator.hideWait();
            }

            if (command == midlet.cmdSearchPlaces) {
                if (!midlet.noAlert) Navigator.showWait();
                // Place search: searchAll returns String arrays whose first field is expected to
                // hold "lat,lon". The list first holds those first fields and is relabelled with
                // distances below.
                Vector entries = PlaceSearch.searchAll(midlet.radiusField.getValue(), midlet.keywordField.getValue());
                String[] lines = new String[entries.size()];
                for (int i = 0; i < entries.size(); i++) {
                    String[] entry = (String[]) entries.elementAt(i);
                    lines[i] = entry[0];
                }

                // Sort the results by distance from the current position
                midlet.resultMap.clear();
                // Distances are measured from the current position, or from 0,0 when Locator has
                // no latitude or longitude.
                GeoPoint start = new GeoPoint(0, 0);
                if (!Locator.isEmpty(Locator.latitude) && !Locator.isEmpty(Locator.longitude)) {
                    double lat = Double.parseDouble(Locator.latitude.trim());
                    double lon = Double.parseDouble(Locator.longitude.trim());
                    start = new GeoPoint(lat, lon);
                }
                Hashtable hashtable = new Hashtable();

                int[] distances = new int[lines.length];
                for (int i = 0; i < lines.length; i++) {
                    try {
                        String[] pair = WeatherForecast.splitString(lines[i], ",");
                        double lat = Double.parseDouble(pair[0]);
                        double lon = Double.parseDouble(pair[1]);
                        GeoPoint point = new GeoPoint(lat, lon);
                        // The distance is cut to whole metres with an int cast; the same value is
                        // kept as the label prefix and in distances for sorting.
                        String dist = (int) GeoPoint.distance(start, point) + "";
                        distances[i] = (int) GeoPoint.distance(start, point);
                        String[] entry = (String[]) entries.elementAt(i);
                        // The label is the distance, " м " and the second-to-last field of the
                        // entry.
                        lines[i] = "".concat(dist).concat(" м ").concat(String.valueOf(entry[entry.length - 2]).concat(""));
                        // When entry[0] and entry[1] each parse as a number on their own, the
                        // coordinates come as two separate fields, and the label is marked "БС"
                        // instead.
                        try {
                            Double.parseDouble(entry[0].trim());
                            Double.parseDouble(entry[1].trim());
                            lines[i] = "".concat(dist).concat(" м БС: ").concat(String.valueOf(entry[entry.length - 2]).concat(""));
                        }
                        catch (Throwable e) {
                        }
                        // hashtable maps the distance text to the label, so two results at the
                        // same whole-metre distance share one key and the later label replaces the
                        // earlier. resultMap maps each label back to its full entry for the
                        // selection handler.
                        hashtable.put(dist, lines[i]);
                        midlet.resultMap.put(lines[i], entry);
                    }
                    catch (Throwable e) {
                    }
                }

                // sortInts returns the distances in display order, and each is turned back into a
                // label through its text key; distances 120 and 45 become keys "45" and "120" if
                // sorted upward.
                int output[] = midlet.sortInts(distances);
                for (int i = 0; i < lines.length; i++) {
                    lines[i] = (String) hashtable.get(output[i] + "");
                }
                hashtable.clear();

                // The title shows the number of lines, which equals the number of results
                // returned, including any that failed to parse.
                midlet.resultChoice = new ChoiceList("Найдено: ".concat(String.valueOf(lines.length)),
                        3,
                        lines, null);
                midlet.resultChoice.setTitle("Найдено: ".concat(String.valueOf(lines.length)));

                midlet.resultChoice.addCommand(midlet.backCommand);
                midlet.resultChoice.setListener(main.instance);

                if (!midlet.noAlert) Navigator.hideWait();
                Navigator.showScreenWithSlide(midlet.resultChoice, Navigator.slideForward);
            }

            // Place choice: the selected label is looked up in resultMap to get the full entry,
            // and a map centred on it is shown at zoom 15.
            if (command == ChoiceList.okCommand && displayable == midlet.resultChoice) {
                midlet.lastScreen = midlet.resultChoice;
                if (!midlet.noAlert) Navigator.showWait();
                String[] results = null;
                results = (String[]) midlet.resultMap.get(midlet.resultChoice.getString(midlet.resultChoice.getSelectedIndex()));
                int zoom = 15;
                double lat = 0;
                double lon = 0;
                // Coordinates are first read as "lat,lon" from results[0]; if that fails,
                // results[0] and results[1] are read as separate numbers. If both fail, the map is
                // centred on 0,0.
                try {
                    String[] pair = WeatherForecast.splitString(results[0], ",");
                    lat = Double.parseDouble(pair[0]);
                    lon = Double.parseDouble(pair[1]);
                }
                catch (Exception e) {
                    try {
                        lat = Double.parseDouble(results[0]);
                        lon = Double.parseDouble(results[1]);
                    }
                    catch (Exception f) {

                    }
                }
                String url = "http://maps.google.com/map?center=" + lat + "," + lon + "&zoom=" + zoom + "&size=" + midlet.weatherForm.getWidth() + "x" + midlet.weatherForm.getHeight() + "&" + "maptype=hybride&markers=" + lat + "," + lon + "&format=jpg&key=" + Locator.googleKey;
                // The image is loaded before showLinks runs and added to alertForm only after it.
                ImageItem image = new ImageItem(Downloader.loadImage(url, true), 1);
                midlet.alertForm.onMetricsChanged();
                midlet.showLinks(results, true);
                midlet.alertForm.addItem(image);

                if (!midlet.noAlert) Navigator.hideWait();
            }

            // City chosen in the editor list: saves it as the last city and loads its weather for
            // the current hour and date. Calendar.MONTH counts from 0, so 1 is added; July gives 6
            // + 1 = 7.
            if (command == ChoiceList.okCommand && displayable == midlet.listChoice) {
                if (!midlet.noAlert) Navigator.showWait();
                midlet.working = true;
                int cityIndex = midlet.listChoice.getSelectedIndex();
                String city = midlet.listChoice.getString(cityIndex);
                WeatherForecast.writeRecord("last", city);
                midlet.updateWeather(city, "" + midlet.calendar.get(Calendar.HOUR_OF_DAY), "" + midlet.calendar.get(Calendar.DATE), "" + (midlet.calendar.get(Calendar.MONTH) + 1), "" + (midlet.calendar.get(Calendar.YEAR)));
                // entries is reloaded after the update, and currentIndex is set to the entry equal
                // to the city name, a space and the current time, so the left and right commands
                // start from it.
                midlet.entries = WeatherForecast.listValidRecords();
                for (int c = 0; c < midlet.entries.length; c++) {
                    if (midlet.entries[c].equals(WeatherForecast.cityName + ' ' + WeatherForecast.getCurrentTime()))
                        midlet.currentIndex = c;
                }
                midlet.working = false;
                if (!midlet.noAlert) Navigator.hideWait();
                Navigator.showScreenWithSlide(midlet.weatherForm, Navigator.slideForward);

            }

            // City chosen from search results: it is appended to the "list" record with a " \n"
            // terminator unless that record already contains its text, then loaded like an editor
            // choice.
            if (command == ChoiceList.okCommand && displayable == midlet.searchResults) {
                if (!midlet.noAlert) Navigator.showWait();
                midlet.working = true;
                int cityIndex = midlet.searchResults.getSelectedIndex();
                String city = midlet.searchResults.getString(cityIndex);
                if (!WeatherForecast.recordExists("list")) {
                    WeatherForecast.writeRecord("list", city + " " + "\n");
                }
                else {
                    // The presence test is a plain substring search, so a city whose name appears
                    // inside another saved name counts as already saved.
                    if (WeatherForecast.readRecord("list").indexOf(city) == -1)
                        WeatherForecast.writeRecord("list", WeatherForecast.readRecord("list").concat(city + " " + "\n"));
                }
                WeatherForecast.writeRecord("last", city);
                midlet.updateWeather(city, "" + midlet.calendar.get(Calendar.HOUR_OF_DAY), "" + midlet.calendar.get(Calendar.DATE), "" + (midlet.calendar.get(Calendar.MONTH) + 1), "" + (midlet.calendar.get(Calendar.YEAR)));
                midlet.entries = WeatherForecast.listValidRecords();
                for (int c = 0; c < midlet.entries.length; c++) {
                    if (midlet.entries[c].equals(WeatherForecast.cityName + ' ' + WeatherForecast.getCurrentTime()))
                        midlet.currentIndex = c;
                }
                midlet.working = false;
                if (!midlet.noAlert) Navigator.hideWait();
                Navigator.showScreenWithSlide(midlet.weatherForm, Navigator.slideForward);
            }

            // Remove city: deletes the "name \n" line from the list record. If fewer than three
            // characters would remain after trimming, a dialog refuses the removal and the record
            // is left unchanged.
            if (command == midlet.cmdRemoveCity && displayable == midlet.listChoice) {
                midlet.working = true;
                int cityIndex = midlet.listChoice.getSelectedIndex();
                String city = midlet.listChoice.getString(cityIndex);

                String result = WeatherForecast.replaceAll(WeatherForecast.readRecord("list"), city + " " + "\n", "");
                if (result.trim().length() < 3) {
                    midlet.showDialog("Ошибка", "Список не может быть пустым", 4000);
                }
                else {
                    Navigator.showWait();
                    WeatherForecast.writeRecord("list", result);
                    midlet.listChoice = null;
                    String recordText = WeatherForecast.readRecord("list");
                    // The editor is rebuilt only when at least one " \n" terminator remains;
                    // otherwise run() returns with listChoice left null.
                    if (recordText.indexOf(" " + "\n") == -1) return;
                    String[] entries = WeatherForecast.splitString(recordText, " " + "\n");
                    Image cursor = null;
                    try {
                        // The building icon is scaled to iconSize; if loading or scaling fails,
                        // the items are added without an icon.
                        cursor = Geo.scale(Image.createImage("/res/commands/building.png"), midlet.iconSize, midlet.iconSize);
                    }
                    catch (Exception e) {
                    }
                    midlet.listChoice = new ChoiceList("Редактор", 3, null, null);
                    for (int n = 0; n < entries.length; n++) {
                        // Blank pieces between terminators are skipped so they do not become empty
                        // items.
                        if (!entries[n].trim().equals(""))
                            midlet.listChoice.append(entries[n], cursor);
                    }
                    midlet.listChoice.addCommand(midlet.cmdAddCity);
                    midlet.listChoice.addCommand(midlet.cmdRemoveCity);
                    midlet.listChoice.addCommand(midlet.backCommand);
                    midlet.listChoice.setListener(main.instance);
                    if (!midlet.noAlert) Navigator.hideWait();
                    // The rebuilt editor replaces the current one without a slide.
                    Navigator.showScreen(midlet.listChoice);
                }
                midlet.working = false;
            }

            // Opens the city editor: one item per " \n"-terminated entry in the "list" record,
            // with add, remove and back commands.
            if (command == midlet.citiesCommand && displayable == midlet.weatherForm) {
                midlet.working = true;
                try {
                    if (!midlet.noAlert) Navigator.showWait();
                }
                catch (Exception f) {
                }
                midlet.listChoice = null;
                String recordText = WeatherForecast.readRecord("list");
                // With no terminator in the record, run() returns here with listChoice set to
                // null.
                if (recordText.indexOf(" " + "\n") == -1) return;
                String[] entries = WeatherForecast.splitString(WeatherForecast.readRecord("list"), " " + "\n");
                Image cursor = null;
                try {
                    cursor = Geo.scale(Image.createImage("/res/commands/building.png"), midlet.iconSize, midlet.iconSize);
                }
                catch (Exception e) {
                }
                midlet.listChoice = new ChoiceList("Редактор", 3, null, null);
                for (int n = 0; n < entries.length; n++) {
                    if (!entries[n].trim().equals(""))
                        midlet.listChoice.append(entries[n], cursor);
                }
                midlet.listChoice.addCommand(midlet.cmdAddCity);
                midlet.listChoice.addCommand(midlet.cmdRemoveCity);
                midlet.listChoice.addCommand(midlet.backCommand);
                midlet.listChoice.setListener(main.instance);
                if (!midlet.noAlert) Navigator.hideWait();
                Navigator.showScreenWithSlide(midlet.listChoice, Navigator.slideForward);
                midlet.working = false;
            }

            // Refreshes the weather list through the midlet.
            if (command == midlet.refreshCommand && displayable == midlet.weatherForm) {
                midlet.refreshList();
            }

            if (command == midlet.locatorCommand && displayable == midlet.weatherForm) {
                // Toggles the locator flag, which is kept across launches by whether the "lbs"
                // record exists: it is written when enabled and deleted when disabled.
                if (midlet.locatorEnabled) midlet.locatorEnabled = false;
                else midlet.locatorEnabled = true;
                // The old command is removed before locatorCommand is reassigned, because the
                // label cannot change in place; a new command with the on or off label is added
                // instead.
                midlet.weatherForm.removeCommand(midlet.locatorCommand);
                if (midlet.locatorEnabled) {
                    midlet.locatorCommand = (Command2) ScreenFactory.create(new Command2("Локатор" + ": " + "вкл", 1));
                    WeatherForecast.writeRecord("lbs", "");
                }
                else {
                    midlet.locatorCommand = (Command2) ScreenFactory.create(new Command2("Локатор" + ": " + "выкл", 1));
                    WeatherForecast.deleteRecord("lbs");
                }
                midlet.weatherForm.addCommand(midlet.locatorCommand);
                midlet.weatherForm.setListener(main.instance);
            }
            if (command == midlet.cmdExplorer && displayable == midlet.settingsForm) {
                // The info screen is created once and reused on later openings.
                if (midlet.infoScreen == null) midlet.infoScreen = new InfoScreen();
                Navigator.showScreenWithSlide(midlet.infoScreen.form, Navigator.slideForward);
            }
            if (command == midlet.cmdColor && displayable == midlet.settingsForm) {
                // A new ColorState is built on every call, and its canvas is set directly on the
                // display with no slide.
                midlet.colorState = new ColorState();
                Navigator.display.setCurrent(midlet.colorState.canvas);
            }
            if (command == midlet.settingsCommand && displayable == midlet.weatherForm) {
                // The settings form is rebuilt each time but reuses voicePathField and
                // settingsList, so the values the user set stay on those items.
                midlet.settingsForm = new FormScreen(midlet.appTitle);
                midlet.settingsForm.addItem(midlet.voicePathField);
                midlet.settingsForm.addItem(midlet.settingsList);
                midlet.settingsForm.addCommand(midlet.checkCommand);
                midlet.settingsForm.addCommand(midlet.downloadCommand);
                midlet.settingsForm.addCommand(midlet.cmdExplorer);
                midlet.settingsForm.addCommand(midlet.cmdColor);

                midlet.settingsForm.addCommand(midlet.backCommand);
                midlet.settingsForm.setListener(main.instance);

                Navigator.showScreenWithSlide(midlet.settingsForm, Navigator.slideForward);

            }
            if (command == midlet.minimizeCommand && displayable == midlet.weatherForm) {
                // Detect Siemens firmware to open its native menu
                int platform = -1;
                try {
                    Class.forName("com.siemens.mp.io.file.FileConnection");
                    platform = 0;
                }
                catch (Throwable e) {
                }
                try {
                    Class.forName("com.siemens.mp.game.Light");
                    Class.forName("javax.microedition.io.file.FileConnection");
                    platform = 1;
                }
                catch (Throwable e) {
                }
                if (platform == 0) {
                    try {
                        midlet.platformRequest("native:ELSE_STR_MYMENU");
                    }
                    catch (Throwable e) {
                    }
                }
                else if (platform == 1) {
                    try {
                        midlet.platformRequest("native:NAT_MAIN_MENU");
                    }
                    catch (Throwable e) {
                    }
                }
                else Navigator.display.setCurrent(null);
            }
            if (command == midlet.cmdAddCity && displayable == midlet.listChoice) {
                // The city limit counts the pieces of the list record split on "\n". optionFlag
                // lifts the limit.
                String[] entries = WeatherForecast.splitString(WeatherForecast.readRecord("list"), "\n");
                if (entries.length > 3 && !midlet.optionFlag) {
                    midlet.showDialog("Информация", "Ограничение в 3 города", 4000);
                    return;
                }
                // The find screen is built once and kept, so the typed text survives between
                // visits. The "use my city" command is offered only in advanced location mode.
                if (midlet.findScreen == null) {
                    midlet.cityField = (TextFieldItem) ScreenFactory.create(new TextFieldItem("",
                            "Кременчуг", 150, 0));
                    midlet.findScreen = (FormScreen) ScreenFactory.create(new FormScreen("Найти"));
                    midlet.findScreen.onMetricsChanged();
                    midlet.findScreen.addText("Введите название города или первые буквы названия");
                    midlet.findScreen.addItem(midlet.cityField);
                    if (Locator.isAdvanced()) {
                        midlet.findScreen.addCommand(midlet.cmdUseCity);
                    }
                    midlet.findScreen.addCommand(midlet.cmdFind);
                    midlet.findScreen.addCommand(midlet.cmdAltInput);
                    midlet.findScreen.addCommand(midlet.backCommand);
                    midlet.findScreen.setListener(main.instance);
                }

                Navigator.showScreenWithSlide(midlet.findScreen, Navigator.slideForward);
            }

            if (command == midlet.forecastsCommand && displayable == midlet.weatherForm) {
                // Rebuilds the list of saved forecasts through the midlet.
                midlet.rebuildList();
            }

            if (command == midlet.deleteCommand && displayable == midlet.forecastList) {
                // The selected list text is used as the record name to delete, and the list is
                // rebuilt so it matches the records.
                int index = midlet.forecastList.getSelectedIndex();
                String city = midlet.forecastList.getString(index);
                WeatherForecast.deleteRecord(city);
                midlet.rebuildList();
            }

            if (command == midlet.deleteAllCommand && displayable == midlet.forecastList) {
                // Deletes every record that listValidRecords reports, then rebuilds the list.
                midlet.entries = WeatherForecast.listValidRecords();
                for (int c = 0; c < midlet.entries.length; c++) {
                    WeatherForecast.deleteRecord(midlet.entries[c]);
                }
                midlet.rebuildList();
            }

            if (command == midlet.cmdRefresh2 && displayable == midlet.weatherForm) {
                if (!midlet.noAlert) Navigator.showWait();
                // Reloads the current forecast, then shows weatherForm again without a slide.
                midlet.refreshCurrent();
                if (!midlet.noAlert) Navigator.hideWait();
                Navigator.showScreen(midlet.weatherForm);
            }

            // Next forecast: currentIndex moves forward and wraps to 0 after the last entry, so
            // with three entries 2 goes to 0.
            if (command == midlet.rightCommand && displayable == midlet.weatherForm || command == midlet.rightCommand2 && displayable == midlet.weatherForm) {
                if (midlet.entries != null && midlet.entries.length != 0) {
                    midlet.currentIndex++;
                    if (midlet.currentIndex > midlet.entries.length - 1)
                        midlet.currentIndex = 0;
                    // An entry without a space cannot be split, so run() returns here with
                    // currentIndex already moved.
                    if (midlet.entries[midlet.currentIndex].indexOf(" ") == -1) return;
                    // Entry format: "city hour:00 day.month.year"
                    String[] parts = WeatherForecast.splitString(midlet.entries[midlet.currentIndex], " ");
                    String[] date = WeatherForecast.splitString(parts[2], ".");
                    midlet.updateWeather(parts[0], WeatherForecast.replaceAll(parts[1], ":00", ""), date[0], date[1], date[2]);
                }
                else {
                    // With no entries loaded, a dialog appears and, if voice alerts are on, the
                    // "info" sound plays.
                    midlet.showDialog("Недоступно", "Данные еще не загрузились", 4000);
                    if (WeatherForecast.voiceAlert)
                        WeatherForecast.audioPlayer.play("info");
                }
            }

            // Previous forecast: currentIndex moves back and wraps from 0 to the last entry.
            if (command == midlet.leftCommand && displayable == midlet.weatherForm || command == midlet.leftCommand2 && displayable == midlet.weatherForm) {
                if (midlet.entries != null && midlet.entries.length != 0) {
                    midlet.currentIndex--;
                    if (midlet.currentIndex < 0)
                        midlet.currentIndex = midlet.entries.length - 1;
                    if (midlet.entries[midlet.currentIndex].indexOf(" ") == -1) return;
                    String[] parts = WeatherForecast.splitString(midlet.entries[midlet.currentIndex], " ");
                    String[] date = WeatherForecast.splitString(parts[2], ".");
                    midlet.updateWeather(parts[0], WeatherForecast.replaceAll(parts[1], ":00", ""), date[0], date[1], date[2]);
                }
                else {
                    midlet.showDialog("Недоступно", "Данные еще не загрузились", 4000);
                    if (WeatherForecast.voiceAlert)
                        WeatherForecast.audioPlayer.play("info");
                }
            }

            // Forecast chosen from the list: its label has the same "city hour:00 day.month.year"
            // form as entries and is parsed the same way.
            if (command == ChoiceList.okCommand && displayable == midlet.forecastList) {
                if (!midlet.noAlert) Navigator.showWait();
                int index = midlet.forecastList.getSelectedIndex();
                // A label without a space returns here, before the wait indicator is hidden.
                if (midlet.forecastList.getString(index).indexOf(" ") == -1) return;
                String[] parts = WeatherForecast.splitString(midlet.forecastList.getString(index), " ");
                String[] date = WeatherForecast.splitString(parts[2], ".");
                midlet.updateWeather(parts[0], WeatherForecast.replaceAll(parts[1], ":00", ""), date[0], date[1], date[2]);
                if (!midlet.noAlert) Navigator.hideWait();
                Navigator.showScreenWithSlide(midlet.weatherForm, Navigator.slideForward);
            }

            if (command == midlet.bugReportCommand && displayable == midlet.weatherForm) {
                // Mode 0 opens the bug report screen; mode 1, below, opens the messages screen.
                // Both share the feedbackSender field.
                midlet.feedbackSender = new ModeScreen(0);
                Navigator.showScreenWithSlide(midlet.feedbackSender.controller, Navigator.slideForward);
            }

            if (command == midlet.messagesCommand && displayable == midlet.weatherForm) {
                midlet.feedbackSender = new ModeScreen(1);
                Navigator.showScreenWithSlide(midlet.feedbackSender.controller, Navigator.slideForward);
            }

            // On the find screen, fills the city field with the located city name after a fresh
            // locate.
            if (command == midlet.cmdUseCity && displayable == midlet.findScreen) {
                if (!midlet.noAlert) Navigator.showWait();
                Locator.refresh();
                Locator.locate();
                midlet.cityField.setValue(Locator.getCity());
                if (!midlet.noAlert) Navigator.hideWait();
            }

            // On the location screen, searches the city index for names that start with the
            // located city, lower-cased and trimmed, and lists them as search results.
            if (command == midlet.cmdUseCity && displayable == midlet.geoForm) {
                String query = Locator.getCity();
                String query2 = query.toLowerCase();

                query2 = query2.trim();

                if (!midlet.noAlert) Navigator.showWait();

                midlet.searchResults = new ChoiceList("Результаты поиска", 3, null, null);
                CityIndex.index.load(query2);
                // With no index loaded, run() returns here.
                if (CityIndex.index.entries == null) return;
                Enumeration en = CityIndex.index.entries.keys();
                Image cursor = null;
                try {
                    cursor = Geo.scale(Image.createImage("/res/commands/building.png"), midlet.iconSize, midlet.iconSize);
                }
                catch (Exception e) {
                }

                // Every index key whose trimmed, lower-cased form starts with the query is listed
                // with its original spelling.
                while (en.hasMoreElements()) {
                    String link = (String) en.nextElement();
                    String str = link.toLowerCase();
                    str = str.trim();
                    if (str.startsWith(query2)) {
                        midlet.searchResults.append(link, cursor);
                    }
                }

                // The index is cleared once the matches are copied into the list.
                CityIndex.index.clear();

                midlet.searchResults.addCommand(midlet.backCommand);
                midlet.searchResults.setListener(main.instance);

                if (!midlet.noAlert) Navigator.hideWait();
                Navigator.showScreenWithSlide(midlet.searchResults, Navigator.slideForward);
            }

            // Find from the text field: an empty or blank query shows a dialog and stops before
            // the index is loaded.
            if (command == midlet.cmdFind && displayable == midlet.findScreen) {
                String query = midlet.cityField.getValue();
                String query2 = query.toLowerCase();

                query2 = query2.trim();
                if (query2.length() == 0) {
                    midlet.showDialog("Ошибка", "Введите название города", 4000);
                    return;
                }
                if (!midlet.noAlert) Navigator.showWait();

                midlet.searchResults = new ChoiceList("Результаты поиска", 3, null, null);
                CityIndex.index.load(query2);
                if (CityIndex.index.entries == null) return;
                Enumeration en = CityIndex.index.entries.keys();
                Image cursor = null;
                try {
                    cursor = Geo.scale(Image.createImage("/res/commands/building.png"), midlet.iconSize, midlet.iconSize);
                }
                catch (Exception e) {
                }

                while (en.hasMoreElements()) {
                    String link = (String) en.nextElement();
                    String str = link.toLowerCase();
                    str = str.trim();
                    if (str.startsWith(query2))
                        midlet.searchResults.append(link, cursor);
                }

                CityIndex.index.clear();
                midlet.searchResults.addCommand(midlet.backCommand);
                midlet.searchResults.setListener(main.instance);

                if (!midlet.noAlert) Navigator.hideWait();
                Navigator.showScreenWithSlide(midlet.searchResults, Navigator.slideForward);
            }

            // Find from the letter picker: the typed title is the query, and it is matched against
            // the index the same way as the text field search.
            if (command == midlet.cmdFind && displayable == midlet.queryList) {
                String query = midlet.queryList.getTitle();
                String query2 = query.toLowerCase();

                query2 = query2.trim();
                if (query2.length() == 0) {
                    midlet.showDialog("Ошибка", "Введите название города", 4000);
                    return;
                }
                if (!midlet.noAlert) Navigator.showWait();
                midlet.searchResults = new ChoiceList("Результаты поиска", 3, null, null);
                CityIndex.index.load(query2);
                if (CityIndex.index.entries == null) return;
                Enumeration en = CityIndex.index.entries.keys();
                Image cursor = null;
                try {
                    cursor = Geo.scale(Image.createImage("/res/commands/building.png"), midlet.iconSize, midlet.iconSize);
                }
                catch (Exception e) {
                }

                while (en.hasMoreElements()) {
                    String link = (String) en.nextElement();
                    String str = link.toLowerCase();
                    str = str.trim();
                    if (str.startsWith(query2))
                        midlet.searchResults.append(link, cursor);
                }

                CityIndex.index.clear();
                midlet.searchResults.addCommand(midlet.backCommand);
                midlet.searchResults.setListener(main.instance);

                if (!midlet.noAlert) Navigator.hideWait();
                Navigator.showScreenWithSlide(midlet.searchResults, Navigator.slideForward);
            }
        }
        catch (Throwable e) {
            // The message adds the command label and the title of midlet.currentScreen as it is
            // now, which may differ from the screen captured at construction.
            midlet.showError("commandAction: " + command.getLabel() + " " + midlet.currentScreen.getTitle() + " " + e.toString());
        }

    }

}
