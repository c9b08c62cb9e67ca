/*
 * Shows the current forecast as an animated scene. The constructor reads forecast values and
 * string codes, builds a dozen text lines, loads sun, moon, cloud, precipitation and background
 * images, picks positions and a font that fits, then starts a low-priority animation thread. That
 * thread ticks every 100 ms while running is true: it moves falling drops, writes the clock into
 * the form title, shifts clouds with the wind and updates the frame counter. paint draws the
 * current state in layers from background to text, reading the same arrays the thread changes.
 * When lightning is requested, a LightningThread flashes the backlight at random intervals using
 * this object's flag and Random.
 */
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WeatherAnimation extends BaseScreen implements Runnable {

    /**
     * Labels indexed by the forecast wind direction code: index 0 is the calm label, and 1..8 run
     * clockwise from north in 45-degree steps.
     */
    public static String[] windDirections = new String[]{
            "штиль, порывы",
            "северный",
            "северо-восточ",
            "восточный",
            "юго-восточ",
            "южный",
            "юго-западн",
            "западный",
            "северо-западн"
    };

    private Font infoFont;

    /**
     * Read on every pass by both the animation loop and LightningThread; the constructor sets it
     * true just before starting the animation thread.
     */
    public boolean running;

    /**
     * Chosen from the forecast hour, not from the timeOfDay code, and decides whether paint shows
     * the sun or the moon.
     */
    private boolean isDay = true;

    private Image sunImage;

    private Image moonImage;

    private Image cloudImage;

    private Image rainImage;

    private Image dropImage;

    /**
     * Top-left positions of up to 16 clouds, paired with cloudY; only the first cloudCount entries
     * are drawn and moved.
     */
    private int[] cloudX;

    private int[] cloudY;

    /**
     * Parallel arrays of drop or snowflake positions, sized in the constructor from the screen
     * width and the intensity.
     */
    private int[] dropX;

    private int[] dropY;

    /**
     * Four times the cloudiness code, so cloudiness 1..4 gives 4..16 clouds and fits the 16 slots.
     */
    private int cloudCount;

    /**
     * Base fall speed per tick for rain; a nonzero value here or in snowIntensity turns on drop
     * movement and drawing.
     */
    int rainIntensity;

    int snowIntensity;

    private int width;

    private int height;

    /**
     * Wrap limits for clouds and drops, equal to the screen width and height.
     */
    private int maxX;

    private int maxY;

    /**
     * Together with sunX, the top-left corner of whichever of sun or moon is drawn.
     */
    private int sunY;

    private int sunX;

    /**
     * Package-visible so LightningThread draws its pauses from the same generator; releaseImages
     * nulls it, which makes moveClouds return early.
     */
    Random random;

    private int timeOfDay;

    /**
     * A nonzero value makes paint draw the lightning image over every cloud.
     */
    private int lightningFlag;

    private Image lightningImage;

    private Image backgroundImage;

    private Image overlayImage;

    /**
     * Size of the drop image: paint shifts each drop left by the width, and run uses the height
     * for respawn offsets above the top edge.
     */
    private int dropWidth;

    private int dropHeight;

    /**
     * Height of the chosen info font, used for text spacing and for the fit test.
     */
    private int lineHeight;

    private String[] infoLines;

    /**
     * State for getFrameRate: the time of the previous call, the time gathered in the current
     * window and the frames counted in it.
     */
    private long lastTimeMs;

    private long elapsedMs;

    private int frameCount;

    /**
     * Frames counted in the last completed window of at least one second.
     */
    private int framesPerSecond;

    private Runtime runtime;

    /**
     * Rounded-up mean of the forecast minimum and maximum wind; zero stops cloud movement and the
     * sideways drift of drops.
     */
    int windSpeed;

    /**
     * Width of the cloud image, so a wrapped cloud restarts fully off the left edge.
     */
    private int cloudWidth;

    /**
     * Counts each call as a frame and publishes the count once at least 1000 ms have gathered, so
     * the value lags by up to one window. The first call sees lastTimeMs of 0, so its delta is the
     * whole clock value and it reports 1 at once; at the 100 ms loop pace, later windows hold at
     * most about 10 frames.
     */
    public final int getFrameRate() {
        long currentTimeMillis = System.currentTimeMillis();
        long delta = currentTimeMillis - lastTimeMs;
        lastTimeMs = currentTimeMillis;
        elapsedMs += delta;
        ++frameCount;
        if (elapsedMs >= 1000L) {
            // Resetting to 0 discards the time past 1000 ms, so each window lasts at least a
            // second.
            elapsedMs = 0L;
            framesPerSecond = frameCount;
            frameCount = 0;
        }
        return framesPerSecond;
    }

    /**
     * Draws layers back to front; anchor 20 is Graphics.TOP|LEFT. The cloud and drop stages have
     * their own catch blocks, so an error there is printed in white at mid-height and the later
     * layers still draw.
     */
    public final void paint(Graphics G) {
        try {
            G.setColor(ColorTheme.fillRgb1);
            G.fillRect(0, 0, width, height);
            G.setColor(0);
            // The overlay snapshot goes down first; the background picture, when present, is drawn
            // over it at the same origin.
            if (overlayImage != null) G.drawImage(overlayImage, 0, 0, 20);
            if (backgroundImage != null) G.drawImage(backgroundImage, 0, 0, 20);
            // The moon is the fallback whenever it is night or the sun image is missing.
            if (isDay && sunImage != null) G.drawImage(sunImage, sunX, sunY, 20);
            else if (moonImage != null) G.drawImage(moonImage, sunX, sunY, 20);
            try {
                if (cloudCount > 0) {
                    for (int q = 0; q < cloudCount; q++) {
                        if (cloudImage != null) G.drawImage(cloudImage, cloudX[q], cloudY[q], 20);
                        // Lightning and the precipitation image are drawn at each cloud's own
                        // origin, so they move with the clouds.
                        if (lightningFlag != 0) {
                            if (lightningImage != null)
                                G.drawImage(lightningImage, cloudX[q], cloudY[q], 20);
                        }
                        if (rainImage != null) G.drawImage(rainImage, cloudX[q], cloudY[q], 20);
                    }
                }
            } catch (Throwable cloudError) {
                G.setColor(16777215);
                G.drawString("clouds:" + cloudError.toString(), 0, height / 2, 20);
            }
            // Drops are skipped when both intensities are zero, which the constructor forces when
            // no drop image loaded.
            if (rainIntensity != 0 || snowIntensity != 0) {
                try {
                    for (int q = 0; q < dropX.length; q++) {
                        if (dropImage != null) {
                            // Each drop is drawn one drop width to the left of its stored x.
                            G.drawImage(dropImage, dropX[q] - dropWidth, dropY[q], 20);
                        }
                    }
                } catch (Throwable dropError) {
                    G.setColor(16777215);
                    G.drawString("drop:" + dropError.toString(), 0, height / 2, 20);
                }
            }
            if (infoFont != null) G.setFont(infoFont);
            if (infoLines != null)
                for (int q = 0; q < infoLines.length; q++) {
                    DarkTheme.drawOutlinedString(
                            G,
                            infoLines[q],
                            width / 2,
                            (height - (lineHeight << 1)) * (q + 1) / (infoLines.length + 1) + lineHeight / 2,
                            17
                    );
                }
        } catch (Throwable paintError) {
            G.setColor(16777215);
            G.drawString("paint:" + paintError.toString(), 0, height / 2, 20);
        }
    }

    /**
     * Shifts each active cloud right by a speed that depends on windSpeed and the index, wrapping
     * a cloud once it passes maxX. It shares its lock with releaseImages and returns early once
     * that has cleared the Random or the arrays.
     */
    public final synchronized void moveClouds() {
        if (random == null) return;
        if (cloudX == null) return;
        if (cloudY == null) return;
        try {
            if (windSpeed != 0) {
                int p = 0;
                for (int q = 0; q < cloudCount; q++) {
                    // The step is windSpeed/2 + |q - windSpeed|/4, at least 1: with windSpeed 4,
                    // cloud 0 moves 2+1 = 3, cloud 4 moves 2 and cloud 8 moves 3.
                    if ((p = windSpeed / 2 + Math.abs(q - windSpeed) / 4) <= 0) {
                        p = 1;
                    }
                    cloudX[q] = cloudX[q] + p;
                    if (cloudX[q] > maxX) {
                        // Restarts the cloud one to two cloud widths left of the screen, at a
                        // random height in the upper half. nextInt needs a positive bound, so with
                        // a zero cloudWidth or maxY it throws and the catch reports the error.
                        cloudX[q] = 0 - cloudWidth - Math.abs(random.nextInt(cloudWidth));
                        cloudY[q] = Math.abs(random.nextInt(maxY)) / 2;
                    }
                }
            }
        } catch (Throwable error) {
            main.instance.showError("repaint: " + error.toString());
        }
    }

    /**
     * The pace uses the intensity fixed on entry, with snow overriding rain when both exceed 1.
     * Any Throwable leaves the loop and is reported; otherwise the loop runs until running is
     * false.
     */
    public final void run() {
        try {
            int intensity = 1;
            int p = 0;
            if (rainIntensity > 1) intensity = rainIntensity;
            if (snowIntensity > 1) intensity = snowIntensity;
            for (; running; ) {
                if (rainIntensity != 0 || snowIntensity != 0) {
                    for (int q = 0; q < dropX.length; q++) {
                        // The fall step is intensity + |q - intensity|/4, at least 1: with
                        // intensity 4, drop 0 falls 5 and drop 4 falls 4 per tick.
                        if ((p = intensity + Math.abs(q - intensity) / 4) <= 0) p = 1;
                        dropY[q] = dropY[q] + p;
                        // With any wind, every drop drifts right by the intensity, not by
                        // windSpeed.
                        if (windSpeed != 0) dropX[q] = dropX[q] + intensity;
                        // A drop below maxY respawns above the top edge at a random x: with width
                        // 240 the raw x spans 0..287, then moves left by one to just under two
                        // drop heights.
                        if (dropY[q] > maxY) {
                            dropX[q] = Math.abs(random.nextInt(maxX + maxX / 5))
                                    - dropHeight
                                    - Math.abs(random.nextInt(dropHeight));
                            dropY[q] = 0 - dropHeight - Math.abs(random.nextInt(dropHeight));
                        }
                    }
                }
                // The title shows HH:MM:SS DD.MM.YYYY and is refreshed each tick; Calendar.MONTH
                // is zero-based, hence the +1.
                main.instance.calendar = Calendar.getInstance();
                String formattedTime = WeatherForecast.padTwoDigits("" + main.instance.calendar.get(Calendar.HOUR_OF_DAY)) + ":"
                        + WeatherForecast.padTwoDigits("" + main.instance.calendar.get(Calendar.MINUTE)) + ":"
                        + WeatherForecast.padTwoDigits("" + main.instance.calendar.get(Calendar.SECOND)) + ' '
                        + WeatherForecast.padTwoDigits("" + main.instance.calendar.get(Calendar.DAY_OF_MONTH)) + "."
                        + WeatherForecast.padTwoDigits("" + (main.instance.calendar.get(Calendar.MONTH) + 1)) + "."
                        + WeatherForecast.padTwoDigits("" + main.instance.calendar.get(Calendar.YEAR));
                main.instance.weatherForm.setTitle(formattedTime);
                // Clouds and the frame count advance on the same 100 ms tick as the drops.
                moveClouds();
                getFrameRate();
                try {
                    Thread.sleep(100L);
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable error) {
            main.instance.showError("run: " + error.toString());
        }
    }

    /**
     * Releases the images, position arrays and Random; because it is synchronized, it cannot run
     * in the middle of moveClouds. It leaves running unchanged.
     */
    public final synchronized void releaseImages() {
        sunImage = null;
        moonImage = null;
        cloudImage = null;
        rainImage = null;
        dropImage = null;
        cloudX = null;
        cloudY = null;
        dropX = null;
        dropY = null;
        random = null;
        lightningImage = null;
        backgroundImage = null;
        overlayImage = null;
    }

    /**
     * The scene is built from the six string codes and the WeatherForecast getters. step records
     * how far setup got and is printed with any error that reaches the outer catch; its values are
     * not in order, as 13 and 14 mark the text stage between 0 and 2. Inner try blocks let a
     * missing image or a bad number skip just that part.
     */
    public WeatherAnimation(
            String cloudinessStr,
            String rainIntensityStr,
            String precipitationTypeStr,
            String lightningFlagStr,
            String timeOfDayStr,
            String windDirectionStr) {
        int step = 0;

        try {
            infoLines = new String[0];
            runtime = Runtime.getRuntime();
            // Clears every image and array first; the cloud arrays are then recreated with 16
            // slots.
            releaseImages();
            cloudX = new int[16];
            cloudY = new int[16];
            running = false;
            sunImage = null;
            moonImage = null;
            // (max + min + 1) / 2 rounds the mean up: min 2 and max 5 give 8/2 = 4.
            windSpeed = (Integer.parseInt(WeatherForecast.getWindMax()) + Integer.parseInt(WeatherForecast.getWindMin()) + 1) / 2;
            // The scene size follows the off-screen image when one exists, else the form.
            if (main.instance.screenImage != null) {
                width = main.instance.screenImage.getWidth();
                height = main.instance.screenImage.getHeight();
            } else {
                width = main.instance.weatherForm.getWidth();
                height = main.instance.weatherForm.getHeight();
            }
            String timeOfDayLabel = "";
            // Codes 0..3 choose the part-of-day word; any other code reuses the word for code 2.
            switch (Integer.parseInt(WeatherForecast.getTimeOfDay())) {
                case 0: timeOfDayLabel = "ночь"; break;
                case 1: timeOfDayLabel = "утро"; break;
                case 2: timeOfDayLabel = "день"; break;
                case 3: timeOfDayLabel = "вечер"; break;
                default: timeOfDayLabel = "день"; break;
            }
            String precipitationLabel = "";
            int rainPowerValue = Integer.parseInt(WeatherForecast.getRainPower());
            int precipitationCode = Integer.parseInt(WeatherForecast.getPrecipitation());
            int thunderPowerValue;
            // Later tests override earlier ones, so the storm-power labels hold only when no
            // listed precipitation code matches; for codes 5, 7 and 8, a rain power other than 0
            // or 1 keeps the plain label.
            if ((thunderPowerValue = Integer.parseInt(WeatherForecast.getStormPower())) == 0) precipitationLabel = "возможна гроза";
            if (thunderPowerValue == 1) precipitationLabel = "гроза";
            if (precipitationCode == 4 && rainPowerValue == 0) precipitationLabel = "возможен дождь";
            if (precipitationCode == 4 && rainPowerValue == 1) precipitationLabel = "дождь";
            if (precipitationCode == 5) precipitationLabel = "ливень";
            if (precipitationCode == 5 && rainPowerValue == 0) precipitationLabel = "возможен ливень";
            if (precipitationCode == 5 && rainPowerValue == 1) precipitationLabel = "ливень";
            if (precipitationCode == 6 && rainPowerValue == 0) precipitationLabel = "возможен снег";
            if (precipitationCode == 6 && rainPowerValue == 1) precipitationLabel = "снег";
            if (precipitationCode == 7) precipitationLabel = "снегопад";
            if (precipitationCode == 7 && rainPowerValue == 0) precipitationLabel = "возможен снегопад";
            if (precipitationCode == 7 && rainPowerValue == 1) precipitationLabel = "снегопад";
            if (precipitationCode == 8) precipitationLabel = "гроза";
            if (precipitationCode == 8 && rainPowerValue == 0) precipitationLabel = "возможна гроза";
            if (precipitationCode == 8 && rainPowerValue == 1) precipitationLabel = "гроза";
            if (precipitationCode == 10) precipitationLabel = "без осадков";
            if (precipitationCode == 9) precipitationLabel = "нет данных";
            step = 13;
            Vector lines = new Vector();
            // Twelve lines: four header lines, then headings alternating with value ranges; paint
            // spreads them evenly down the screen.
            lines.addElement(WeatherForecast.cityName);
            lines.addElement(WeatherForecast.getWeekdayName() + ", " + timeOfDayLabel);
            lines.addElement(WeatherForecast.getCurrentTime());
            lines.addElement("Осадки: " + precipitationLabel);
            lines.addElement("Давление: ");
            lines.addElement(String.valueOf(WeatherForecast.getPressureMin()) + "..." + WeatherForecast.getPressureMax() + " мм.рт.ст");
            lines.addElement("Температура: ");
            lines.addElement(String.valueOf(WeatherForecast.getTemperatureMin()) + "..." + WeatherForecast.getTemperatureMax() + " \u00b0\u0421");
            lines.addElement("Ветер: ");
            // A direction code outside 0..8 throws here, and the outer catch then ends
            // construction before the animation thread starts.
            lines.addElement(
                    windDirections[Integer.parseInt(WeatherForecast.getWindDirection())] + ", "
                            + String.valueOf(WeatherForecast.getWindMin()) + "..." + WeatherForecast.getWindMax() + " м/с");
            lines.addElement("Влажность: ");
            lines.addElement(String.valueOf(WeatherForecast.getHumidityMin()) + "..." + WeatherForecast.getHumidityMax() + " %");
            step = 14;
            infoLines = new String[lines.size()];
            lines.copyInto(infoLines);
            lines.removeAllElements();
            // Falls back from large to medium to small until height - lineHeight - 4 is at least
            // (lines+1)*lineHeight; with 12 lines and lineHeight 20 that needs a height of 284.
            // The small font is kept even if it still does not fit.
            infoFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
            lineHeight = infoFont.getHeight();
            if (height - lineHeight - 4 < (infoLines.length + 1) * lineHeight) {
                infoFont = null;
                infoFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                lineHeight = infoFont.getHeight();
                if (height - lineHeight - 4 < (infoLines.length + 1) * lineHeight) {
                    infoFont = null;
                    infoFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
                    lineHeight = infoFont.getHeight();
                }
            }
            step = 2;
            maxY = height;
            maxX = width;
            // One try covers all these loads, so a bad timeOfDay string or a missing sun image
            // skips the rest, and timeOfDay then stays 0.
            try {
                timeOfDay = Integer.parseInt(timeOfDayStr);
                sunImage = Image.createImage("/weather/sun.png");
                moonImage = Image.createImage("/weather/moon.png");
                if (!main.instance.noAlert) {
                    backgroundImage = null;
                    // The background is chosen by timeOfDay and scaled when its size differs from
                    // the screen; noAlert skips it.
                    backgroundImage = Image.createImage("/weather/" + timeOfDay + ".jpg");
                    if (backgroundImage.getWidth() != width || backgroundImage.getHeight() != height)
                        backgroundImage = Geo.scale(backgroundImage, width, height);
                }
            } catch (Throwable ignored) {
            }
            step = 3;
            // Day means hours 7 through 17, whatever timeOfDay says.
            if (WeatherForecast.currentHour > 6 && WeatherForecast.currentHour < 18) {
                isDay = true;
            } else {
                isDay = false;
            }
            step = 4;
            try {
                // Codes 0 and 2 centre the body; 1 and 3 put it at one fifth of the width with its
                // bottom at four fifths of the height, so on 240x320 its left edge is 48 minus
                // half its width and its bottom is at 256. Each case may also switch the theme
                // when changeSkin is set. A missing image throws into the empty catch and leaves
                // the position at 0.
                switch (timeOfDay) {
                    case 0:
                        if (main.instance.changeSkin) Navigator.applyThemeOption(4);
                        sunX = width / 2 - moonImage.getWidth() / 2;
                        sunY = maxY / 2 - moonImage.getHeight() / 2;
                        break;
                    case 1:
                        if (main.instance.changeSkin) Navigator.applyThemeOption(3);
                        sunX = width / 5 - sunImage.getWidth() / 2;
                        sunY = (maxY << 2) / 5 - sunImage.getHeight();
                        break;
                    case 2:
                        if (main.instance.changeSkin) Navigator.applyThemeOption(1);
                        sunX = width / 2 - sunImage.getWidth() / 2;
                        sunY = maxY / 2 - sunImage.getHeight() / 2;
                        break;
                    case 3:
                        if (main.instance.changeSkin) Navigator.applyThemeOption(3);
                        sunX = width / 5 - moonImage.getWidth() / 2;
                        sunY = (maxY << 2) / 5 - moonImage.getHeight();
                }
            } catch (Throwable ignored) {
            }
            step = 5;
            // A snapshot of a fresh FormScreen, drawn by paint as the first picture layer.
            if (!main.instance.noAlert) overlayImage = Navigator.snapshot(new FormScreen(""), false);
            step = 6;
            cloudCount = 0;
            rainIntensity = 0;
            snowIntensity = 0;
            random = new Random();
            lightningFlag = 0;
            running = false;
            step = 7;
            // Initial clouds spread over the full width and the upper half of the height.
            for (int q = 0; q < cloudX.length; q++) {
                cloudX[q] = Math.abs(random.nextInt(width));
            }
            for (int q = 0; q < cloudY.length; q++) {
                cloudY[q] = Math.abs(random.nextInt(height)) / 2;
            }
            step = 8;
            try {
                // Cloudiness n selects the image c<n>.png, then the count is multiplied by four.
                cloudCount = Integer.parseInt(cloudinessStr);
                if (cloudCount > 0) {
                    cloudImage = Image.createImage("/weather/c".concat(String.valueOf(cloudCount)).concat(".png"));
                    cloudWidth = cloudImage.getWidth();
                    cloudCount <<= 2;
                }
            } catch (Throwable ignored) {
            }
            step = 9;
            try {
                // The string gives the base intensity; the type code adds 1 or 3 to rain or
                // derives snow from it, and picks the precipitation and drop images. Any failure
                // in this block, including a bad number, skips the lightning check and the drop
                // sizing below.
                rainIntensity = Integer.parseInt(rainIntensityStr);
                switch (Integer.parseInt(precipitationTypeStr)) {
                    case 4:
                        rainIntensity++;
                        rainImage = Image.createImage("/weather/r1.png");
                        dropImage = Image.createImage("/weather/drop_1.png");
                        break;
                    case 5:
                        rainIntensity += 3;
                        rainImage = Image.createImage("/weather/r2.png");
                        dropImage = Image.createImage("/weather/drop_2.png");
                        break;
                    case 6:
                        snowIntensity = rainIntensity + 1;
                        rainImage = Image.createImage("/weather/s2.png");
                        dropImage = Image.createImage("/weather/snow_2.png");
                        break;
                    case 7:
                        snowIntensity = rainIntensity + 3;
                        rainImage = Image.createImage("/weather/s3.png");
                        dropImage = Image.createImage("/weather/snow_3.png");
                        break;
                    // Code 8 also turns on lightning, then falls into the empty default.
                    case 8:
                        rainIntensity += 3;
                        rainImage = Image.createImage("/weather/r3.png");
                        dropImage = Image.createImage("/weather/drop_3.png");
                        lightningFlag = 1;
                        lightningImage = Image.createImage("/weather/st.png");
                    default:
                }
                if (Integer.parseInt(lightningFlagStr) == 1) {
                    lightningFlag = 1;
                    lightningImage = Image.createImage("/weather/st.png");
                }
                // A single LightningThread is started when either the type code or the flag string
                // asks for lightning.
                if (lightningFlag == 1) new LightningThread(this).start();
                dropHeight = dropImage.getHeight();
                dropWidth = dropImage.getWidth();
            } catch (Throwable ignored) {
            }
            // Without a drop image both intensities are zeroed, so run and paint skip drops.
            if (dropImage == null) rainIntensity = snowIntensity = 0;
            step = 10;
            try {
                // A direction code of 0 stops the wind regardless of the forecast speeds.
                if (Integer.parseInt(windDirectionStr.trim()) == 0) windSpeed = 0;
            } catch (Throwable ignored) {
            }
            int spawnCount = 1;
            if (rainIntensity > 1) spawnCount = rainIntensity;
            if (snowIntensity > 1) spawnCount = snowIntensity;
            // One drop per 8 pixels of width per intensity unit: width 240 with intensity 4 gives
            // 120 drops. With no precipitation, 30 slots are still allocated, but run and paint
            // skip them.
            dropX = new int[width * spawnCount / 8];
            dropY = new int[dropX.length];
            step = 11;
            // Initial drops fill the whole screen, so precipitation is visible from the first
            // frame.
            for (int q = 0; q < dropX.length; q++) {
                dropX[q] = Math.abs(random.nextInt(width));
            }
            for (int q = 0; q < dropY.length; q++) {
                dropY[q] = Math.abs(random.nextInt(height));
            }
            // Set before the thread starts so that run's loop condition holds on entry.
            running = true;
            step = 12;
            step = 15;
            Thread animationThread = new Thread(this);
            // Minimum priority lets the scheduler favour the application's other threads over the
            // animation.
            animationThread.setPriority(Thread.MIN_PRIORITY);
            animationThread.start();
        } catch (Throwable error) {
            main.instance.showError("weathe constructor: " + step + ' ' + error.toString());
        }
    }
}
