/*
 * MIDlet entry point of a weather informer. It builds the shared commands and screens, restores
 * the stored checkbox settings and routes menu commands. startApp creates the commands and the
 * main weather form, loads the settings record into static flags on WeatherForecast and DarkTheme,
 * then redraws the last stored forecast if one exists. onCommand handles back navigation and a few
 * commands inline; every other command goes to an ActionRunner after being stored in
 * currentCommand and currentScreen. updateWeather replaces the weather animation and, when it has
 * wind, rain or snow, starts run as a repaint loop; showError logs to the "err" record and shows a
 * dialog.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Acts as the command listener for every screen it registers itself on, and as the Runnable for
 * the animation loop started by updateWeather.
 */
public class main extends MIDlet implements CommandListener2, Runnable {
    ModeScreen feedbackSender;
    ColorState colorState;
    /**
     * Progress marker set through startApp and detectLocation and quoted in their error messages,
     * so a report shows how far the method got.
     */
    int step = 0;
    boolean autoCheckUpdates = false;
    /**
     * Parallel tables of 35 entries each: the 33 Cyrillic letters in alphabet order, then a space
     * and a hyphen, so one index picks the same character in either case.
     */
    String[] upperLetters = {"А", "Б", "В", "Г", "Д", "Е", "Ё", "Ж", "З", "И", "Й", "К", "Л", "М", "Н", "О", "П", "Р", "С", "Т", "У", "Ф", "Х", "Ц", "Ч", "Ш", "Щ", "Ъ", "Ы", "Ь", "Э", "Ю", "Я", " ", "-"},
            lowerLetters = {"а", "б", "в", "г", "д", "е", "ё", "ж", "з", "и", "й", "к", "л", "м", "н", "о", "п", "р", "с", "т", "у", "ф", "х", "ц", "ч", "ш", "щ", "ъ", "ы", "ь", "э", "ю", "я", " ", "-"};
    boolean bankEnabled = false;
    String[] horoscopeEntries;
    public TextFieldItem routeFrom;
    Vector routeSteps = new Vector();
    public TextFieldItem keywordField;
    Hashtable resultMap = new Hashtable();
    public TextFieldItem radiusField;
    public TextFieldItem cityField;
    public Command2 cmdFindPanoramas;
    int iconSize = 14;
    String[] entries;
    /**
     * Position in entries of the forecast currently shown. startApp and detectLocation set it by
     * matching cityName plus the current time against each entry.
     */
    int currentIndex = 0;
    /**
     * firstRun is true only when startApp finds no "last" record, and showHelp then builds a fresh
     * accept command. extendedMenu adds the "more" command to the weather form.
     */
    boolean firstRun = false, optionFlag, extendedMenu = true;
    public boolean changeSkin = false;
    private boolean started = false;
    Calendar calendar;
    FormScreen stepForm;
    public ChoiceGroup settings;
    public Command2 cmdColor,cmdBackspace,cmdClear,cmdAltInput,cmdUseCity,cmdGeoMap,cmdRouteMap
                                                     ,cmdRouteStep,cmdRouteBuild,whereAmICommand,deleteCommand, deleteAllCommand,cmdRemoveCity,leftCommand,
            rightCommand, leftCommand2,rightCommand2,settingsCommand, minimizeCommand,exitCommand,backCommand;
    private Command2 acceptCommand;
    public Command2 forecastsCommand,bugReportCommand, refreshCommand, cmdFind, cmdExplorer;
    public ChoiceGroup settingsList;
    public Command2 moreCommand, helpCommand, cmdAddCity,locatorCommand, cmdSearchPlaces, citiesCommand, messagesCommand;
    private Command2 resetCommand;
    public Command2 checkCommand, downloadCommand;
    public FormScreen weatherForm, helpForm, geoForm, searchForm, settingsForm, findScreen, alertForm, routeForm;
    public TextFieldItem voicePathField;
    public ChoiceList forecastList, searchResults, listChoice, menuChoice, resultChoice, horoscopeList, queryList;
    public WeatherAnimation weatherAnimation = null;
    /**
     * noAlert mirrors the light-interface checkbox (index 2). When it is true, DarkTheme is
     * disabled, wait indicators are skipped and showDialog uses a plain platform Alert.
     */
    boolean locatorEnabled = false,
            noAlert = false,showShortiki = false;
    /**
     * Set first in the constructor, because showDialog and the setListener calls read it.
     */
    public static main instance;
    /**
     * Handle to the "Stngs" store. deleteSettingsStore acts only while it is non-null. A
     * successful load leaves the closed handle in place, so the next save deletes and recreates
     * the store.
     */
    private RecordStore recordStore;
    String appTitle = "";
    InfoScreen infoScreen;
    Vector shortiki = null;
    /**
     * Latest command and the screen it came from, stored by onCommand before any branch runs.
     */
    public Command2 currentCommand;
    public MenuCanvas currentScreen;
    /**
     * Screen that the alert form's back command returns to.
     */
    public MenuCanvas lastScreen;
    boolean locationEnabledFlag = true;
    /**
     * Keeps run looping. updateWeather clears it before replacing the animation and sets it again
     * once the new one is attached.
     */
    private boolean refreshing = false;
    boolean working = false;
    ChoiceGroup stepChoice;
    TextFieldItem routeTo;
    Image screenImage = null;
    public Command2 cmdRefresh2;

    public main() {
        instance = this;
        Navigator.init(this);
        Navigator.applyThemeOption(4);
        // Icons are scaled to the theme font height plus two pixels so they match a text row;
        // every Geo.scale call below uses this size.
        iconSize = Navigator.getTheme().getFont().getHeight() + 2;
        Navigator.enableKeypad(true);
        Image menuImage = null;
        try {
            // A missing icon leaves menuImage null here. Each later load that fails keeps the
            // previous image, so that command reuses the last icon loaded.
            menuImage = Geo.scale(javax.microedition.lcdui.Image.createImage("/res/commands/exit.png"), iconSize, iconSize);
        } catch (Exception e) {}
        exitCommand = (Command2) ScreenFactory.create(new Command2("Выход", menuImage, 2));
        try {
            menuImage = Geo.scale(javax.microedition.lcdui.Image.createImage("/res/commands/download.png"), iconSize, iconSize);
        } catch (Exception e) {}
        downloadCommand = (Command2) ScreenFactory.create(new Command2("Обновить", menuImage, 1));
        FormScreen formScreen1;
        // Turns the light interface on by default. startApp copies this into checkbox 2 before
        // loadSettings, so it stays on when no settings record can be read.
        noAlert = true;
        try {
            appTitle = getAppProperty("MIDlet-Name");
            char[] serverBase = {'S', 'k', 'l', '-', 'W', 'e', 'a', 't', 'h', 'e', 'r'};
            // The MIDlet-1 entry and the MIDlet name must both start with the fixed name held in
            // serverBase. Any mismatch builds a warning form with exit and download commands.
            if (!getAppProperty("MIDlet-1").startsWith(appTitle)||!getAppProperty("MIDlet-1").startsWith(new String(serverBase))||!appTitle.startsWith(new String(serverBase))) {
                formScreen1 = new FormScreen("Внимание!");
                formScreen1.addText("Обнаружена модификация приложения! Автор ответственности за использование модификации ответственности не несет и предлагает скачать официальную последнюю версию.");
                formScreen1.addCommand(exitCommand);
                formScreen1.addCommand(downloadCommand);
                formScreen1.setListener(instance);
            }
            // Double.parseDouble needs a plain number, so a version with more than one dot, or a
            // missing property, throws and lands in the catch branch below.
            appTitle = appTitle + " " + Double.parseDouble(getAppProperty("MIDlet-Version").trim());
        } catch (Throwable th2) {
            formScreen1 = new FormScreen("Внимание!");
            formScreen1.addText("Обнаружена модификация приложения! Возможно модифицированы ресурсы, но возможно и программный код. Автор ответственности за использование модификации ответственности не несет и предлагает скачать официальную последнюю версию.");
            formScreen1.addCommand(exitCommand);
            formScreen1.addCommand(downloadCommand);
            formScreen1.setListener(instance);
        }
    }

    /**
     * Reads record 1 of "Stngs", which saveSettings writes as an int count followed by that many
     * booleans, and sets each settings box in order.
     */
    private void loadSettings() {
        try {
            recordStore = RecordStore.openRecordStore("Stngs", false);
            byte[] b = recordStore.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(b);
            DataInputStream dis = new DataInputStream(bais);
            int byteCount;
            // The stored count, not the current list size, sizes the array. A record with more
            // entries than the list fails in setChecked and takes the catch path.
            boolean[] checkedIndices = new boolean[byteCount = dis.readInt()];
            for (int i = 0; i < byteCount; i++) {
                checkedIndices[i] = dis.readBoolean();
            }
            for (int i = 0; i < checkedIndices.length; i++) {
                settingsList.setChecked(i, checkedIndices[i]);
            }
            dis.close();
            bais.close();
            recordStore.closeRecordStore();
        } catch (Throwable th) {
            try {
                recordStore.closeRecordStore();
            } catch (Throwable t) {
            }
            deleteSettingsStore();
        }
    }

    /**
     * Replaces the store with a single record: the int length of the checkbox states, then one
     * boolean per entry, the layout loadSettings reads back. Errors are swallowed without
     * feedback.
     */
    public final void saveSettings() {
        deleteSettingsStore();
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            boolean[] checkedIndices = settingsList.checked;
            dos.writeInt(checkedIndices.length);
            for (int i = 0; i < checkedIndices.length; i++) {
                dos.writeBoolean(checkedIndices[i]);
            }
            dos.flush();
            dos.close();
            byte[] byteArray = baos.toByteArray();
            // A freshly created store numbers its first record 1, the id loadSettings reads.
            recordStore = RecordStore.openRecordStore("Stngs", true);
            recordStore.addRecord(byteArray, 0, byteArray.length);
            recordStore.closeRecordStore();
        } catch (Throwable th) {
        }
    }

    /**
     * Deletes the whole store only when a handle is held, then clears the handle so a second call
     * does nothing.
     */
    private void deleteSettingsStore() {
        if (recordStore != null) {
            try {
                RecordStore.deleteRecordStore("Stngs");
                recordStore = null;
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Builds the help form once and caches it in helpForm. Back navigation clears that field, so
     * the next call rebuilds the form.
     */
    public final void showHelp() {
        if (helpForm == null) {
            helpForm = new FormScreen("Справка");
            // Both key images are loaded before any text is added. If either is missing, the whole
            // touch-screen entry is skipped and the form starts with the next question.
            try {
                javax.microedition.lcdui.Image pressedKey = javax.microedition.lcdui.Image.createImage("/com/gui/key/pressed.png");
                javax.microedition.lcdui.Image draggedKey = javax.microedition.lcdui.Image.createImage("/com/gui/key/dragged.png");
                helpForm.addText("Q: Можно ли пользоваться программой на сенсорных телефонах?\n ");
                helpForm.addText("A: Да.Для одиночных нажатий схема");
                helpForm.addImage(pressedKey, 17);
                helpForm.addText("Для перетаскивания (зажатия)");
                helpForm.addImage(draggedKey, 17);
            } catch (Throwable th) {
            }
            helpForm.addText("Q: Для чего предназначена эта программа? \n");
            helpForm.addText("A: Это простой и удобный погодный информер, отображающий прогноз на ближайшие сутки. \n");
            helpForm.addText("Q: Откуда берется прогноз? \n");
            helpForm.addText("A: informer.gismeteo.ua \n");
            helpForm.addText("Q: Я хочу получать прогноз погоды на три дня/пять/десять/месяц/до конца жизни. Почему вы этого не сделали? \n");
            helpForm.addText("A: Ну, скорее всего потому, что невозможно сейчас получать прогноз на срок более суток. Я бы и сам был рад получить такой прогноз. \n");
            helpForm.addText("Q: Гисметео отстой. Есть крутые сайты типа rp5.ru, worldweatheronline.com, у них такие класные прогнозы! Сделайте получение прогноза погоды с них. \n");
            helpForm.addText("A: Я про них знаю, если бы было так просто получить  прогноз  из этих источников, поверьте, они бы уже были тут. \n");
            helpForm.addText("Q: На улице гроза унесла Элли в страну Оз, а у вас показывает, что должно быть ясно, WTF? \n");
            helpForm.addText("A: Первое. Читаем первые предложения на этой странице. Второе. Программа только обрабатывает полученые данные, а что там в них содержится - она ни сном, ни духом. Третье. Попробуйте-ка  составить прогноз на сутки самостоятельно, если получится всё точно - удаляйте программу и забудьте про Гисметео. \n");
            helpForm.addText("Q: Я не разобрался, как пользоваться программой. У вас найдется программа выпрямительрукивставлялкамозгов? \n");
            helpForm.addText("A: Программа написана так, чтобы разобралась и обезьяна. Если вам не удалось в чем-то разобраться - возможно вы новый биологический вид одноклеточных О_о \n");
            helpForm.addText("Q: Что за пункт Локатор? Я его включил, но ничего не происходит. \n");
            helpForm.addText("A: Если сидеть на месте, то ничего и не должно происходить. Включеный Локатор каждые 10 минут проверяет ваше местоположение и, если вы переехали из города А в город Б, то программа автоматически загрузит прогноз погоды для города Б. Мы заботимся об актуальности получаемого вами прогноза погоды))  \n");
            helpForm.addText("Q: Почему у меня нету этого самого Локатора? \n");
            helpForm.addText("A: Значит ваш телефон не позволяет определить местоположение, вот он и не отображается. \n");
            helpForm.addText("Q: Почему в прогнозах время не соответствует реальному? \n");
            helpForm.addText("A: Такова специфика выдачи прогноза погоды на сайте Gismeteo. А мне править время (читаем: обманывать пользователя) совесть не позволяет. \n");
            helpForm.addText("Q: У меня есть просто чумовая идея/я нашел баг/я сделал мод вашей программы. Помогите, что мне делать? \n");
            helpForm.addText("A: Можете написать мне. Либо прямо из программы через соответствующий пункт, либо в аську/гмейл. Координаты есть в том же пункте. И не забудьте подписаться) \n");
            helpForm.addText("Q: Вы куда смотрели? Нету моего города! \n");
            helpForm.addText("A: Ну нету - значит нету. Можете добавить его сами, найдя на сайте informer.gismeteo.ua ссылку на его xml-информер, либо напишите свой адрес мне (страна, область или край, район, город), если ваш город найдется, я добавлю его в список \n");
            helpForm.addText("Q: Я словил баг. Что делать? \n");
            helpForm.addText("A: Проверьте - последняя ли версия у вас? Возможно я уже его исправил. \n");
            helpForm.addText("Q: Проверил, версия последняя, а баг есть. Что дальше? \n");
            helpForm.addText("A: Запоминаем что и как мы делали, заходим в Багрепорт, описываем всё и отправляем мне. \n");
            helpForm.addText("Q: А нельзя ли добавить звуковое оповещение? \n");
            helpForm.addText("A: Оно есть, включем в настройках и радуемся. \n");
            helpForm.addText("Q: Я чего-то наклацал, программа не работает как раньше. Что делать? \n");
            helpForm.addText("A: При включении нажимаем * и всё. \n");
            helpForm.addCommand(resetCommand);
            if (firstRun) {
                javax.microedition.lcdui.Image menuImage = null;
                try {
                    menuImage = Geo.scale(javax.microedition.lcdui.Image.createImage("/res/commands/todo.png"), iconSize, iconSize);
                } catch (Exception e) {
                }
                acceptCommand = (Command2) ScreenFactory.create(new Command2("Принять", menuImage, 2));
            }
            helpForm.addCommand(acceptCommand);
            helpForm.setListener(instance);
        }
        Navigator.showScreenWithSlide(helpForm, Navigator.slideForward);
    }

    /**
     * Ignores calls with a null screen or command. Commands and screens are matched by reference,
     * and the first matching branch wins.
     */
    public final void onCommand(Command2 command, final MenuCanvas screen) {
        if (screen == null) {
            return;
        }
        if (command == null) {
            return;
        }
        currentCommand = command;
        currentScreen = screen;
        // A fresh Calendar is taken on every command, so the later branches read the current time
        // from the shared field.
        calendar = Calendar.getInstance();
        // Reset opens "Stngs" with create true before listing, so the list holds at least that
        // store. The store is closed first because an open store cannot be deleted. This branch
        // does not return, so after wiping every store the command still reaches ActionRunner
        // below.
        if (command == resetCommand) {
            try {
                recordStore = RecordStore.openRecordStore("Stngs", true);
                String[] recordStores = RecordStore.listRecordStores();
                if (recordStores == null || recordStores.length == 0) {
                    return;
                }
                recordStore.closeRecordStore();
                for (int i10 = 0; i10 < recordStores.length; i10++) {
                    try {
                        RecordStore.deleteRecordStore(recordStores[i10]);
                    } catch (Throwable th) {}
                    recordStore = null;
                }
            } catch (Throwable th2) {}
        }
        // Each back branch clears the field of the screen being left so it is rebuilt on its next
        // visit. It then slides back to the parent screen and returns without starting
        // ActionRunner.
        if (command == backCommand && screen == queryList) {
            queryList = null;
            Navigator.showScreenWithSlide(findScreen, Navigator.slideBack);
            return;
        } else if (command == backCommand && screen == searchResults) {
            searchResults = null;
            Navigator.showScreenWithSlide((MenuCanvas) Navigator.getPreviousDisplayable(), Navigator.slideBack);
            return;
        } else if (command == backCommand && screen == helpForm && menuChoice != null) {
            helpForm = null;
            Navigator.showScreenWithSlide(menuChoice, Navigator.slideBack);
            return;
        } else if (command == backCommand && screen == routeForm) {
            routeForm = null;
            Navigator.showScreenWithSlide(menuChoice, Navigator.slideBack);
            return;
        } else if (command == backCommand && screen == resultChoice) {
            resultChoice = null;
            Navigator.showScreenWithSlide(menuChoice, Navigator.slideBack);
            return;
        } else if (command == backCommand && screen == searchForm) {
            searchForm = null;
            Navigator.showScreenWithSlide(menuChoice, Navigator.slideBack);
            return;
        } else if (command == backCommand && screen == stepForm) {
            stepForm = null;
            Navigator.showScreenWithSlide(routeForm, Navigator.slideBack);
            return;
        } else if (command == backCommand && screen == alertForm) {
            if (!DarkTheme.cache.isEmpty()) {
                DarkTheme.cache.clear();
            }
            if (alertForm.size() > 0) {
                alertForm.clearItems();
            }
            alertForm.addText("");
            Navigator.showScreenWithSlide(lastScreen, Navigator.slideBack);
            return;
        } else if (command == backCommand && screen == horoscopeList) {
            horoscopeList = null;
            Navigator.showScreenWithSlide(menuChoice, Navigator.slideBack);
            return;
        } else if (command == backCommand && screen == menuChoice) {
            menuChoice = null;
            Navigator.showScreenWithSlide(weatherForm, Navigator.slideBack);
            return;
        } else if (command == backCommand && screen == settingsForm) {
            colorState = null;
            try {
                boolean[] v;
                WeatherForecast.voiceAlert = (v = settingsList.checked)[1];
                noAlert = v[2];
                WeatherForecast.speakForecasts = v[3];
                autoCheckUpdates = v[4];
                changeSkin = !v[5];
                showShortiki = v[7];
                // With skin changes turned off, theme option 4, the one the constructor applies,
                // is restored.
                if (!changeSkin) {
                    Navigator.applyThemeOption(4);
                }
                DarkTheme.outline = !v[6];
                if (!noAlert) {
                    DarkTheme.setEnabled(true);
                } else {
                    DarkTheme.setEnabled(false);
                }
                // A user theme is applied only when box 8 is checked and a "user_theme" record
                // exists. It is applied after option 4, so it takes precedence.
                if (v[8]) {
                    if (WeatherForecast.recordExists("user_theme")) {
                        Navigator.applyTheme(WeatherForecast.readRecord("user_theme"));
                    }
                }
            } catch (Exception e) {
                showError("ex " + e.toString());
            }
            Navigator.showScreenWithSlide(weatherForm, Navigator.slideBack);
            try {
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                // Calendar months are zero-based, hence the plus one. Every part is passed as an
                // unpadded decimal string; hour 9 becomes "9".
                updateWeather(WeatherForecast.readRecord("last"), hour + "", day + "", (calendar.get(Calendar.MONTH) + 1) + "", calendar.get(Calendar.YEAR) + "");
            } catch (Exception e) {
                showError("ex3 " + e.toString());
            }
            saveSettings();
            return;
        } else if (command == backCommand && screen == findScreen) {
            helpForm = null;
            if (listChoice == null) {
                notifyDestroyed();
                return;
            }
            Navigator.showScreenWithSlide(listChoice, Navigator.slideBack);
            return;
        } else if (command == backCommand && screen == geoForm) {
            Navigator.showScreenWithSlide(weatherForm, Navigator.slideBack);
            return;
        } else if (command == backCommand && screen == forecastList) {
            forecastList = null;
            Navigator.showScreenWithSlide(weatherForm, Navigator.slideBack);
            return;
        } else if (command == helpCommand) {
            showHelp();
            return;
        } else if (command == backCommand && screen == listChoice) {
            Navigator.showScreenWithSlide(weatherForm, Navigator.slideBack);
            return;
        } else if (command == acceptCommand) {
            if (!WeatherForecast.recordExists("last")) {
                cityField = (TextFieldItem) ScreenFactory.create(new TextFieldItem("", "Кременчуг", 150, 0));
                findScreen = (FormScreen) ScreenFactory.create(new FormScreen("Найти"));
                findScreen.clearItems();
                findScreen.addText("Введите название города");
                findScreen.addItem(cityField);
                if (Locator.isAdvanced()) {
                    findScreen.addCommand(cmdUseCity);
                }
                findScreen.addCommand(cmdFind);
                findScreen.addCommand(cmdAltInput);
                findScreen.addCommand(backCommand);
                findScreen.setListener(instance);
                // Wait indicators are shown only outside the light interface, so this hides one
                // under the same condition.
                if ((!noAlert)) {
                    Navigator.hideWait();
                }
                Navigator.showScreenWithSlide(findScreen, Navigator.slideBack);
                return;
            }
            // With a forecast stored, accept drops every cached secondary screen so each is
            // rebuilt on demand, then returns to the weather form.
            findScreen = null;
            settingsForm = null;
            geoForm = null;
            helpForm = null;
            listChoice = null;
            searchResults = null;
            forecastList = null;
            feedbackSender = null;
            Navigator.showScreenWithSlide(weatherForm, Navigator.slideBack);
            return;
        }
        // Every command not handled above, reset included, goes to a new ActionRunner built with
        // this instance and started here.
        new ActionRunner(this).start();
    }

    /**
     * Prepends a timestamped entry to the "err" record, so the log reads newest first. It plays
     * the error sound when voice alerts are on, shows a four-second dialog and calls startSending
     * on a new ModeScreen(2). Every failure inside is swallowed, so reporting an error never
     * raises another.
     */
    public final synchronized void showError(String p) {
        try {
            feedbackSender = null;
            calendar = Calendar.getInstance();
            // Timestamp format is "HH:MM:SS DD.MM.YYYY". Each part except the year goes through
            // padTwoDigits.
            String str = (WeatherForecast.padTwoDigits(calendar.get(Calendar.HOUR_OF_DAY) + "") + ":" + WeatherForecast.padTwoDigits(calendar.get(Calendar.MINUTE) + "") + ":" + WeatherForecast.padTwoDigits(calendar.get(Calendar.SECOND) + "")) + ' ' + WeatherForecast.padTwoDigits(calendar.get(Calendar.DAY_OF_MONTH) + "") + "." + WeatherForecast.padTwoDigits((calendar.get(Calendar.MONTH) + 1) + "") + "." + calendar.get(Calendar.YEAR);
            if (WeatherForecast.recordExists("err")) {
                str = (str + " \n") + p + " \n";
                str += WeatherForecast.readRecord("err");
            } else {
                str = (str + " \n") + p + " \n";
            }
            WeatherForecast.writeRecord("err", str);
            if (WeatherForecast.voiceAlert) {
                WeatherForecast.audioPlayer.play("error");
            }
            showDialog("Ошибка", p, 4000);
            feedbackSender = new ModeScreen(2);
            feedbackSender.startSending();
        } catch (Throwable th) {
        }
    }

    /**
     * temp records how far the update got and goes into the error text. It is 0 until the forecast
     * loads and 1 to 4 after each later step, so "updateWeather: 2" means the forecast loaded but
     * building the animation failed.
     */
    public final synchronized void updateWeather(String cityData, String hour, String day, String month, String year) {
        int temp = 0;
        try {
            WeatherForecast.updateForecast(cityData, hour, day, month, year);
            temp = 1;
            // The old animation is stopped and refreshing cleared before its images are released,
            // so an active run loop ends on its next check.
            if (weatherAnimation != null) {
                weatherAnimation.running = false;
            }
            refreshing = false;
            temp = 2;
            if (weatherAnimation != null) {
                weatherAnimation.releaseImages();
            }
            weatherAnimation = null;
            weatherAnimation = new WeatherAnimation(WeatherForecast.getCloudiness(), WeatherForecast.getRainPower(), WeatherForecast.getPrecipitation(), WeatherForecast.getStormPower(), WeatherForecast.getTimeOfDay(), WeatherForecast.getWindDirection());
            temp = 3;
            weatherForm.setAnimation(weatherAnimation);
            temp = 4;
            refreshing = true;
            // The repaint thread starts only when wind, rain or snow is present; a scene with none
            // of them gets no loop. Priority 10 is Thread.MAX_PRIORITY.
            if (((weatherAnimation.windSpeed > 0) || (weatherAnimation.rainIntensity > 0)) || (weatherAnimation.snowIntensity > 0)) {
                Thread thread = new Thread(this);
                thread.setPriority(10);
                thread.start();
            }
        } catch (Throwable th) {
            showError("updateWeather:  " + temp + ' ' + th.toString());
        }
    }

    /**
     * Rebuilds the forecast list from WeatherForecast.listValidRecords on every call, adds delete,
     * delete-all and back commands, and slides to it.
     */
    final void rebuildList() {
        try {
            if (!noAlert) {
                Navigator.showWait();
            }
            forecastList = null;
            entries = WeatherForecast.listValidRecords();
            forecastList = new ChoiceList("Прогноз", 3, entries, null);
            forecastList.addCommand(deleteCommand);
            forecastList.addCommand(deleteAllCommand);
            forecastList.addCommand(backCommand);
            forecastList.setListener(this);
            if (!noAlert) {
                Navigator.hideWait();
            }
            Navigator.showScreenWithSlide(forecastList, Navigator.slideForward);
        } catch (Throwable th) {
            showError("reinitlist: " + th.toString());
        }
    }

    /**
     * MIDP calls startApp again on every resume from pause, so the started flag makes setup run
     * only once.
     */
    public void startApp() {
        if (started) {
            return;
        }
        calendar = (Calendar) ScreenFactory.create(Calendar.getInstance());
        started = true;
        javax.microedition.lcdui.Image menuImage = null;
        try {
            try {
                menuImage = Geo.scale(javax.microedition.lcdui.Image.createImage("/res/commands/fm.png"), iconSize, iconSize);
            } catch (Exception e) {
            }
            cmdExplorer = (Command2) ScreenFactory.create(new Command2("Проводник", menuImage, 2));
            // The checkbox order fixes the indices read here and in onCommand, and the order
            // saveSettings stores. New entries belong at the end, or stored settings land on the
            // wrong boxes.
            settingsList = new ChoiceGroup("", 2, new String[]{"Автозапуск", "Оповещения", "Легкий интерфейс", "Озвучивать прогнозы", "Автопроверка обновлений", "Отключить смену скина", "Отключить обводку текста", "Шортики", "Пользовательская тема"}, null);
            settingsList.setChecked(2, noAlert);
            try {
                menuImage = Geo.scale(javax.microedition.lcdui.Image.createImage("/res/commands/refresh.png"), iconSize, iconSize);
            } catch (Exception e) {
            }
            checkCommand = (Command2) ScreenFactory.create(new Command2("Проверить", menuImage, 1));
            try {
                menuImage = Geo.scale(javax.microedition.lcdui.Image.createImage("/res/commands/mess.png"), iconSize, iconSize);
            } catch (Exception e) {
            }
            messagesCommand = (Command2) ScreenFactory.create(new Command2("Сообщения", menuImage, 2));
            // resetCommand has no icon and type 18. It is added to the weather form and to the
            // help form.
            resetCommand = (Command2) ScreenFactory.create(new Command2("extra", 18));
            try {
                menuImage = Geo.scale(javax.microedition.lcdui.Image.createImage("/res/commands/del.png"), iconSize, iconSize);
            } catch (Exception e) {
            }
            deleteCommand = (Command2) ScreenFactory.create(new Command2("Удалить", menuImage, 2));
            try {
                menuImage = Geo.scale(javax.microedition.lcdui.Image.createImage("/res/commands/redo.png"), iconSize, iconSize);
            } catch (Exception e) {
            }
            refreshCommand = (Command2) ScreenFactory.create(new Command2("Обновить", menuImage, 2));
            try {
                menuImage = Geo.scale(javax.microedition.lcdui.Image.createImage("/res/commands/delAll.png"), iconSize, iconSize);
            } catch (Exception e) {
            }
            deleteAllCommand = (Command2) ScreenFactory.create(new Command2("Удалить все", menuImage, 2));
            leftCommand = (Command2) ScreenFactory.create(new Command2("Лево", 3));
            rightCommand = (Command2) ScreenFactory.create(new Command2("Право", 4));
            leftCommand2 = (Command2) ScreenFactory.create(new Command2("Лево2", 12));
            rightCommand2 = (Command2) ScreenFactory.create(new Command2("Право2", 14));
            try {
                menuImage = Geo.scale(javax.microedition.lcdui.Image.createImage("/res/commands/todo.png"), iconSize, iconSize);
            } catch (Exception e) {
            }
            backCommand = (Command2) ScreenFactory.create(new Command2("Назад", menuImage, 2));
            acceptCommand = (Command2) ScreenFactory.create(new Command2("Назад", menuImage, 2));
            try {
                menuImage = Geo.scale(javax.microedition.lcdui.Image.createImage("/res/commands/search.png"), iconSize, iconSize);
            } catch (Exception e) {
            }
            cmdFind = (Command2) ScreenFactory.create(new Command2("Поиск", menuImage, 2));
            try {
                menuImage = Geo.scale(javax.microedition.lcdui.Image.createImage("/res/commands/weather.png"), iconSize, iconSize);
            } catch (Exception e) {
            }
            forecastsCommand = (Command2) ScreenFactory.create(new Command2("Прогнозы", menuImage, 2));
            try {
                menuImage = Geo.scale(javax.microedition.lcdui.Image.createImage("/res/commands/bug.png"), iconSize, iconSize);
            } catch (Exception e) {
            }
            bugReportCommand = (Command2) ScreenFactory.create(new Command2("Багрепорт", menuImage, 2));
            try {
                menuImage = Geo.scale(javax.microedition.lcdui.Image.createImage("/res/commands/min.png"), iconSize, iconSize);
            } catch (Exception e) {
            }
            minimizeCommand = (Command2) ScreenFactory.create(new Command2("Свернуть", menuImage, 2));
            try {
                menuImage = Geo.scale(javax.microedition.lcdui.Image.createImage("/res/commands/city.png"), iconSize, iconSize);
            } catch (Exception e) {
            }
            citiesCommand = (Command2) ScreenFactory.create(new Command2("Города", menuImage, 2));
            try {
                menuImage = Geo.scale(javax.microedition.lcdui.Image.createImage("/res/commands/del.png"), iconSize, iconSize);
            } catch (Exception e) {
            }
            cmdRemoveCity = (Command2) ScreenFactory.create(new Command2("Удалить", menuImage, 2));
            try {
                menuImage = Geo.scale(javax.microedition.lcdui.Image.createImage("/res/commands/help.png"), iconSize, iconSize);
            } catch (Exception e) {
            }
            helpCommand = (Command2) ScreenFactory.create(new Command2("Справка", menuImage, 2));
            try {
                menuImage = Geo.scale(javax.microedition.lcdui.Image.createImage("/res/commands/astro.png"), iconSize, iconSize);
            } catch (Exception e) {
            }
            moreCommand = (Command2) ScreenFactory.create(new Command2("Еще >>>", menuImage, 2));
            try {
                menuImage = Geo.scale(javax.microedition.lcdui.Image.createImage("/res/commands/sett.png"), iconSize, iconSize);
            } catch (Exception e) {
            }
            settingsCommand = (Command2) ScreenFactory.create(new Command2("Настройки", menuImage, 2));
            try {
                menuImage = Geo.scale(javax.microedition.lcdui.Image.createImage("/res/commands/informer.png"), iconSize, iconSize);
            } catch (Exception e) {
            }
            try {
                menuImage = Geo.scale(javax.microedition.lcdui.Image.createImage("/res/commands/alter.png"), iconSize, iconSize);
            } catch (Exception e) {
            }
            cmdAltInput = (Command2) ScreenFactory.create(new Command2("Альт.ввод", menuImage, 2));
            try {
                menuImage = Geo.scale(javax.microedition.lcdui.Image.createImage("/res/commands/add.png"), iconSize, iconSize);
            } catch (Exception e) {
            }
            cmdAddCity = (Command2) ScreenFactory.create(new Command2("Добавить", menuImage, 2));
            try {
                menuImage = Geo.scale(javax.microedition.lcdui.Image.createImage("/res/commands/c.png"), iconSize, iconSize);
            } catch (Exception e) {
            }
            cmdBackspace = (Command2) ScreenFactory.create(new Command2("<C", menuImage, 2));
            try {
                menuImage = Geo.scale(javax.microedition.lcdui.Image.createImage("/res/commands/clear.png"), iconSize, iconSize);
            } catch (Exception e) {
            }
            cmdClear = (Command2) ScreenFactory.create(new Command2("Очистить", menuImage, 2));
            try {
                menuImage = Geo.scale(javax.microedition.lcdui.Image.createImage("/res/commands/theme.png"), iconSize, iconSize);
            } catch (Exception e) {
            }
            // These last commands are created directly rather than through ScreenFactory.create.
            cmdColor = new Command2("Редактор тем", menuImage, 1);
            cmdRouteStep = new Command2("Подробно", 1);
            cmdGeoMap = new Command2("Карта", 1);
            cmdRouteMap = new Command2("Карта", 1);
            cmdRouteBuild = new Command2("Проложить", 1);
            weatherForm = (FormScreen) ScreenFactory.create(new FormScreen("Погода"));
            if (extendedMenu) {
                weatherForm.addCommand(moreCommand);
            }
            weatherForm.addCommand(refreshCommand);
            weatherForm.addCommand(forecastsCommand);
            weatherForm.addCommand(citiesCommand);
            // Location commands are added only when Locator.init succeeds and reports advanced
            // mode. The locator label starts as on when an "lbs" record exists. A failure here is
            // ignored, and the form simply lacks these commands.
            try {
                Locator.init();
                if (Locator.isAdvanced()) {
                    try {
                        menuImage = Geo.scale(javax.microedition.lcdui.Image.createImage("/res/commands/radar.png"), iconSize, iconSize);
                    } catch (Exception e) {
                    }
                    whereAmICommand = (Command2) ScreenFactory.create(new Command2("Где я? ", menuImage, 2));
                    cmdUseCity = (Command2) ScreenFactory.create(new Command2("Текущий", 1));
                    weatherForm.addCommand(whereAmICommand);
                    if (WeatherForecast.recordExists("lbs")) {
                        locatorCommand = (Command2) ScreenFactory.create(new Command2("Локатор: вкл", 1));
                        locatorEnabled = true;
                    } else {
                        locatorCommand = (Command2) ScreenFactory.create(new Command2("Локатор: выкл", 1));
                    }
                    weatherForm.addCommand(locatorCommand);
                }
            } catch (Throwable th) {
            }
            weatherForm.addCommand(resetCommand);
            weatherForm.addCommand(messagesCommand);
            weatherForm.addCommand(bugReportCommand);
            weatherForm.addCommand(settingsCommand);
            weatherForm.addCommand(helpCommand);
            weatherForm.addCommand(minimizeCommand);
            weatherForm.addCommand(exitCommand);
            weatherForm.addCommand(leftCommand);
            weatherForm.addCommand(rightCommand);
            weatherForm.addCommand(leftCommand2);
            weatherForm.addCommand(rightCommand2);
            cmdRefresh2 = new Command2("Обновить", 7);
            weatherForm.addCommand(cmdRefresh2);
            weatherForm.setListener(this);
            alertForm = new FormScreen("");
            alertForm.addCommand(backCommand);
            alertForm.setListener(this);
            alertForm.setFullScreen(false);
            try {
                // Voice file path defaults to "/voice.mp3" and is replaced by the "path" record
                // when one exists.
                voicePathField = new TextFieldItem("", "/voice.mp3", 500, 0);
                if (WeatherForecast.recordExists("path")) {
                    voicePathField.setValue(WeatherForecast.readRecord("path"));
                }
                step = 101;
            } catch (Throwable th) {
                showError("settings: step" + step + ' ' + th.toString());
            }
            step = 1;
            // loadSettings must run after settingsList exists and before its states are copied
            // into the flags below. A failed load leaves the defaults, with checkbox 2 taken from
            // noAlert.
            loadSettings();
            try {
                boolean[] sp1 = settingsList.getChecked();
                WeatherForecast.voiceAlert = sp1[1];
                noAlert = sp1[2];
                WeatherForecast.speakForecasts = sp1[3];
                autoCheckUpdates = sp1[4];
                changeSkin = !sp1[5];
                DarkTheme.outline = !sp1[6];
                showShortiki = sp1[7];
                if (sp1[8]) {
                    if (WeatherForecast.recordExists("user_theme")) {
                        Navigator.applyTheme(WeatherForecast.readRecord("user_theme"));
                    }
                }
            } catch (Exception e) {
            }
            if (!noAlert) {
                DarkTheme.setEnabled(true);
            } else {
                DarkTheme.setEnabled(false);
            }
            step = 4;
            // With a stored forecast, it is redrawn for the current date and hour and the weather
            // form is shown. Otherwise firstRun is set and no screen is shown here.
            if (WeatherForecast.recordExists("last")) {
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                updateWeather(WeatherForecast.readRecord("last"), hour + "", day + "", (calendar.get(Calendar.MONTH) + 1) + "", calendar.get(Calendar.YEAR) + "");
                firstRun = false;
                entries = WeatherForecast.listValidRecords();
                // The last matching entry wins. With no match, currentIndex keeps its previous
                // value, 0 at startup.
                for (int i2 = 0; i2 < entries.length; ++i2) {
                    if (entries[i2].equals(WeatherForecast.cityName + ' ' + WeatherForecast.getCurrentTime())) {
                        currentIndex = i2;
                    }
                }
                Navigator.showScreen(weatherForm);
            } else {
                firstRun = true;
            }
            // The update check thread starts on both paths. Geo.init is skipped in demo mode.
            new UpdateCheckThread(this).start();
            step = 100;
            if (!Locator.demoMode) {
                Geo.init();
            }
        } catch (Throwable th) {
            Navigator.showScreen(weatherForm);
            showError("startApp: step" + step + ' ' + th.toString());
        }
    }

    /**
     * Starts a ForecastReloadThread only when a "list" record exists, refreshing the shared
     * calendar first.
     */
    public final void refreshList() {
        try {
            if (WeatherForecast.recordExists("list")) {
                calendar = Calendar.getInstance();
                new ForecastReloadThread(this).start();
            }
        } catch (Throwable th) {
            showError("upd: " + th.toString());
        }
    }

    /**
     * Captures the animation it was started for and loops until refreshing is cleared or another
     * animation replaces it, so a loop from an earlier update ends even if refreshing is set
     * again. Each pass starts an AnimationStepThread and repaints, then sleeps 100 ms, about ten
     * frames a second.
     */
    public void run() {
        try {
            WeatherAnimation shown = weatherAnimation;
            while (refreshing && weatherAnimation == shown) {
                new AnimationStepThread(this).start();
                weatherForm.repaint();
                try {
                    Thread.sleep(100L);
                } catch (Throwable th) {
                }
            }
        } catch (Throwable th2) {
            showError("run: " + th2.toString());
        }
    }

    /**
     * Reloads the forecast for WeatherForecast.cityName at the present hour and refreshes entries.
     * Unlike startApp, it does not recompute currentIndex.
     */
    public final void refreshCurrent() {
        try {
            calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            updateWeather(WeatherForecast.cityName, hour + "", day + "", (calendar.get(Calendar.MONTH) + 1) + "", calendar.get(Calendar.YEAR) + "");
            entries = WeatherForecast.listValidRecords();
        } catch (Throwable th) {
            showError("update: " + th.toString());
        }
    }

    /**
     * locationEnabledFlag is false for the whole check, marking it busy. Detection runs only when
     * the locator is switched on.
     */
    public final void locatorTick() {
        locationEnabledFlag = false;
        if (locatorEnabled) {
            detectLocation();
        }
        locationEnabledFlag = true;
    }

    /**
     * Moves the forecast to the detected city when it differs from the current one and the city
     * index loaded for the current city has a "city,region" key for it. Returns early when the
     * index has no entries map, and clears the index when the map is empty.
     */
    public final void detectLocation() {
        try {
            Locator.refresh();
            Locator.locate();
            calendar = Calendar.getInstance();
            step = 1;
            CityIndex.index.load(WeatherForecast.cityName);
            if (CityIndex.index.entries == null) {
                return;
            }
            if (CityIndex.index.entries.isEmpty()) {
                CityIndex.index.clear();
                return;
            }
            step = 2;
            // Example: a located city " A " in region "B" is trimmed into the key "A,B". Nothing
            // happens when A already equals cityName or the key is absent.
            if ((!WeatherForecast.cityName.equals(Locator.getCity().trim()))&&CityIndex.index.entries.containsKey(Locator.getCity().trim() + "," + Locator.getRegion().trim())) {
                CityIndex.index.clear();
                step = 3;
                step = 5;
                System.gc();
                // The "list" record holds one "city,region \n" line per city. A line is added only
                // when the city name appears nowhere in the record, so a name contained in another
                // entry counts as present.
                if (!WeatherForecast.recordExists("list")) {
                    WeatherForecast.writeRecord("list", Locator.getCity().trim() + "," + Locator.getRegion().trim() + " \n");
                } else if (WeatherForecast.readRecord("list").indexOf(Locator.getCity().trim()) == -1) {
                    WeatherForecast.writeRecord("list", WeatherForecast.readRecord("list").concat((Locator.getCity().trim() + "," + Locator.getRegion().trim()) + " \n"));
                }
                updateWeather(Locator.getCity().trim() + "," + Locator.getRegion().trim(), calendar.get(Calendar.HOUR_OF_DAY) + "", calendar.get(Calendar.DAY_OF_MONTH) + "", (calendar.get(Calendar.MONTH) + 1) + "", calendar.get(Calendar.YEAR) + "");
                step = 6;
                entries = WeatherForecast.listValidRecords();
                // The same currentIndex match as in startApp, rerun because the forecast shown has
                // changed.
                for (int i1 = 0; i1 < entries.length; ++i1) {
                    if (entries[i1].equals(WeatherForecast.cityName + ' ' + WeatherForecast.getCurrentTime())) {
                        currentIndex = i1;
                    }
                }
                step = 7;
            }
            step = 8;
        } catch (Throwable th) {
            // step gives the stage reached: 1 while loading the city index, 2 at the city check, 5
            // while updating the list and weather, 6 while matching entries.
            showError("locat: " + step + ' ' + th.toString());
        }
        step = 9;
    }

    /**
     * Replaces the locator command with a new one whose label reflects locatorEnabled. Call it
     * after toggling that flag.
     */
    final void updateMenu() {
        weatherForm.removeCommand(locatorCommand);
        locatorCommand = (Command2) ScreenFactory.create(new Command2(locatorEnabled ? "Локатор: вкл" : "Локатор: выкл", 1));
        weatherForm.addCommand(locatorCommand);
    }

    /**
     * Pausing only requests garbage collection; state and running threads are left as they are.
     */
    public void pauseApp() {
        System.gc();
    }

    public final void showLinks(String[] alerts, boolean imageUrl) {
        javax.microedition.lcdui.Image alertImage;
        alertForm.clearItems();
        alertForm.setAnimation((BaseScreen) null);
        alertForm.setFullScreen(false);
        for (int index = 0; index < alerts.length; ++index) {
            try {
                if (alerts[index].startsWith("http://")) {
                    if (((alertImage = Downloader.loadImage(alerts[index], imageUrl)) != null)) {
                        alertForm.addImage(alertImage, 17);
                    }
                } else {
                    alertForm.addText(String.valueOf(alerts[index]).concat(" \n"));
                }
            } catch (Exception e) {
                showError("showalert: " + e.toString());
            }
        }
        alertForm.addText("");
        Navigator.showScreenWithSlide(alertForm, Navigator.slideForward);
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Shell sort, in place and ascending, returning the same array. The gap starts at half the
     * length and is divided by 2.2 and floored, with 2 forced to 1, so a non-empty run always ends
     * with gap 1. For length 10 the gaps are 5, 2 and 1; arrays of length 0 or 1 get no pass.
     */
    public static int[] sortInts(int[] arr) {
        for (			int n = arr.length / 2; n > 0;
			 n = (n == 2) ? 1 : (int) Math.floor(n / 2.2)) {
            for (int i = n; i < arr.length; ++i) {
                int x = arr[i];
                // Instead of shifting, each step swaps x one gap back, so x always sits at arr[j]
                // while the comparison runs.
                for (int j = i; ((j >= n))&&(arr[j - n] > x);
                     j -= n) {
                    arr[j] = arr[j - n];
                    arr[j - n] = x;
                }
            }
        }
        return arr;
    }

    /**
     * Shows the themed ScrollDialog over the current screen only outside the light interface and
     * when that screen is a MenuCanvas; otherwise it shows a platform INFO Alert. timeout is in
     * milliseconds, as Alert.setTimeout expects.
     */
    public static void showDialog(String header, String description, int timeout) {
        if ((!instance.noAlert)&&(Navigator.getCurrentDisplayable() instanceof MenuCanvas)) {
            MenuCanvas cd = (MenuCanvas) Navigator.getCurrentDisplayable();
            ScrollDialog dialog = new ScrollDialog(header, description, timeout);
            Navigator.showTransition(dialog, cd);
        } else {
            Alert alert;
            (alert = new Alert(header, description, null, AlertType.INFO)).setTimeout(timeout);
            Navigator.showScreen(alert);
        }
    }
}
