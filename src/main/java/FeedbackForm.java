/*
 * Builds a form in one of two layouts chosen by the mode argument. Mode 0 or 2 gives an error
 * report: a reply address, subject and body, the body filled from the platform name and the stored
 * "err" record, followed by a list of contact icons and handles. Any other mode gives a mail form
 * with login, password, SMTP host, recipient, subject and a body summarising the current weather
 * from WeatherForecast; those five settings are restored from the "mail" record that saveFields
 * writes. Both layouts end with the shared send and back commands.
 */
import javax.microedition.lcdui.Image;

public final class FeedbackForm extends FormScreen
{

    /**
     * Set when filling the body fails; the failure is also shown through main.instance.showError
     * with a tag naming which step failed.
     */
    boolean hasError=false;
    public TextFieldItem replyToField;
    public TextFieldItem recipientField;
    public TextFieldItem subjectField;
    public TextFieldItem bodyField;
    public TextFieldItem loginField, passwordField, smtpHostField;

    /**
     * Static, so every form instance adds the same two command objects.
     */
    public static Command2 sendCommand = new Command2("Отправить", 1);
    public static Command2 backCommand = new Command2("Назад", 2);
    /**
     * 0 or 2 selects the error-report layout; every other value selects the mail layout.
     */
    private int mode=0;

    public FeedbackForm(int mode)
    {
        super("");
        // All fields are created whatever the mode, so saveFields can read the mail fields even on
        // an error-report form.
        replyToField = new TextFieldItem("Обратная связь", "@", 128, 1);
        recipientField = new TextFieldItem("Кому", "developer@mail.example", 128, 1);
        subjectField = new TextFieldItem("Тема", "Сообщение о ошибке", 512, 0);
        bodyField = new TextFieldItem("Текст", "", 8192, 0);
        loginField=new TextFieldItem("Логин", "sender@mail.example", 128, 1);
        passwordField=new TextFieldItem("Пароль", "PASSWORD", 128, 65536);
        smtpHostField=new TextFieldItem("SMTP Хост", "smtp.mail.ru:2525", 128, 0);
        this.mode=mode;
        if(this.mode==0 || this.mode==2)
        {
        this.setTitle("Сообщить об ошибке");
        this.addItem(replyToField);
        this.addItem(subjectField);
        // The platform name comes from the standard microedition.platform property; a failure
        // reading the record leaves the body empty and sets hasError.
        try{if (WeatherForecast.recordExists("err")) 
            {this.bodyField.setValue(" \n" + System.getProperty("microedition.platform") + " \n"+WeatherForecast.readRecord("err"));}
        } catch (Exception e) {hasError = true;main.instance.showError("set body " + " " + e.toString());}
        this.addItem(bodyField);
        addText("Также можно связаться по: \n");
        // Each icon load sits in its own try, so a missing image only drops that icon and the text
        // after it is still added.
        try{addImage(Image.createImage("/res/social/icq.png"),20);}catch (Exception e){}
            addText("123456789 \n");
        try{addImage(Image.createImage("/res/social/mail_ru.png"),20);}catch (Exception e){}
            addText("developer@inbox.example \n");
        try{addImage(Image.createImage("/res/social/gmail.png"),20);}catch (Exception e){}
            addText("developer@mail.example \n");
        try{addImage(Image.createImage("/res/social/yandex.png"),20);}catch (Exception e){}
            addText("developer@post.example \n");
        try{addImage(Image.createImage("/res/social/gp.png"),20);}catch (Exception e){}
            addText("developer@mail.example \n");
        try{addImage(Image.createImage("/res/social/vk.png"),20);}catch (Exception e){}
            addText("app_developer \n");
            addText("social.example/public \n");
        try{addImage(Image.createImage("/res/social/fb.png"),20);}catch (Exception e){}
            addText("app.developer \n");
        try{addImage(Image.createImage("/res/social/skype.png"),20);}catch (Exception e){}
            addText("app_dev \n");
        try{addImage(Image.createImage("/res/social/habr.png"),20);}catch (Exception e){}
            addText("AppDeveloper \n");
        }else
        {
        this.setTitle("Отправить сообщение");
        this.addItem(loginField);
        this.addItem(passwordField);
        this.addItem(smtpHostField);
        this.addItem(recipientField);
        this.addItem(subjectField);
        this.addItem(bodyField);
            // The whole weather summary is in one try: any parse failure or bad index aborts it,
            // leaving the body empty and hasError set.
            try
            {
            String timeString;
                String ti=WeatherForecast.getTimeOfDay();
                int it=Integer.parseInt(ti);
                // Codes 0 to 3 name the part of the day; any other value falls back to the same
                // word as 2.
                switch(it)
                {
                    case 0:
                        timeString="ночь";
                        break;
                    case 1:
                        timeString="утро";
                        break;
                    case 2:
                        timeString="день";
                        break;
                    case 3:
                        timeString="вечер";
                        break;
                    default:
                        timeString="день";
                        break;
                }
                StringBuffer t2=new StringBuffer("");
                
                 String precipitationString="";
                 int rainPower = Integer.parseInt(WeatherForecast.getRainPower());
                 int precipitation = Integer.parseInt(WeatherForecast.getPrecipitation());
                 int stormPower = Integer.parseInt(WeatherForecast.getStormPower());
           
                 // These checks are separate ifs, not else-ifs, so the last match wins: storm
                 // values are set first and any matching precipitation code overwrites them. For
                 // example stormPower 1 with precipitation 4 and rainPower 0 first gives the
                 // thunderstorm word, then the possible-rain word.
                 if(stormPower==0)
                 {
                    precipitationString="возможна гроза";
                 }
                 if(stormPower==1)
                 {
                     precipitationString="гроза";
                 }
                 if(precipitation==4 && rainPower==0)
                 {
                     precipitationString="возможен дождь";
                 }
                 if(precipitation==4 && rainPower==1)
                 {
                     precipitationString="дождь";
                 }

                 // The check on 5 alone (and likewise 7 and 8) covers rainPower values other than
                 // 0 and 1; for 0 or 1 the next two checks replace it.
                 if(precipitation==5 )
                 {
                     precipitationString="ливень";
                 }
 
                 if(precipitation==5 && rainPower==0)
                 {
                     precipitationString="возможен ливень";
                 }
                 if(precipitation==5 && rainPower==1)
                 {
                     precipitationString="ливень";
                 }
                 if(precipitation==6 && rainPower==0)
                 {
                     precipitationString="возможен снег";
                 }
                 if(precipitation==6 && rainPower==1)
                 {
                     precipitationString="снег";
                 }
                 if(precipitation==7 )
                 {
                     precipitationString="снегопад";
                 }  
                if(precipitation==7 && rainPower==0)
                 {
                     precipitationString="возможен снегопад";
                 } 
                if(precipitation==7 && rainPower==1)
                 {
                     precipitationString="снегопад";
                 }
                if(precipitation==8)
                 {
                     precipitationString="гроза";
                 }
                 if(precipitation==8 && rainPower==0)
                 {
                     precipitationString="возможна гроза";
                 }
                 if(precipitation==8 && rainPower==1)
                 {
                     precipitationString="гроза";
                 }
                 // If no check matches, the precipitation line shows an empty string.
                 if(precipitation==10)
                 {
                     precipitationString="без осадков";
                 }
                 if(precipitation==9)
                 {
                     precipitationString="нет данных";
                 }


                 // Set bodyField
                 t2.append("У меня сейчас такая погода ");
                 t2.append("\n"+WeatherForecast.cityName);
                 t2.append("\n"+WeatherForecast.getWeekdayName() + ", " + timeString);
                 t2.append("\n"+WeatherForecast.getCurrentTime());
                 t2.append("\nОсадки: "+ precipitationString);
                 t2.append("\nДавление: ");
                 t2.append("\n"+(WeatherForecast.getPressureMin() + "..." + WeatherForecast.getPressureMax()) + " мм.рт.ст");
                 t2.append("\nТемпература: ");
                 t2.append("\n"+(WeatherForecast.getTemperatureMin() + "..." + WeatherForecast.getTemperatureMax()) + " °С");
                 t2.append("\nВетер: ");
                 // The parsed wind direction is an index into WeatherAnimation.windDirections; an
                 // out-of-range value throws and is caught below.
                 t2.append("\n"+(WeatherAnimation.windDirections[Integer.parseInt(WeatherForecast.getWindDirection())] +", "+ WeatherForecast.getWindMin() + "..." + WeatherForecast.getWindMax())+" м/с");
                 t2.append("\nВлажность: ");
                 t2.append("\n"+(WeatherForecast.getHumidityMin() + "..." + WeatherForecast.getHumidityMax()) + " %");
                 bodyField.setValue(t2.toString());
            }catch(Exception e){hasError=true;main.instance.showError("set body2 "+" "+e.toString() );}
            // The record holds the five settings one per line in the order saveFields writes them,
            // so it must split into at least five parts.
            if(WeatherForecast.recordExists("mail"))
            {
                String t=WeatherForecast.readRecord("mail");
                String[] l=WeatherForecast.splitString(t, "\n");
                loginField.setValue(l[0]);
                passwordField.setValue(l[1]);
                smtpHostField.setValue(l[2]);
                recipientField.setValue(l[3]);
                subjectField.setValue(l[4]);
            }else
            {
                // Without a stored record the fields get placeholder values and an empty password.
                loginField.setValue("тут_ваша_почта@mail.ru");
                passwordField.setValue("");
                smtpHostField.setValue("smtp.mail.ru:2525");
                recipientField.setValue("тут_адрес_получителя@mail.ru");
                subjectField.setValue("Пример");
            }   
        }
        this.addCommand(sendCommand);
        this.addCommand(backCommand);
    }
    
    /**
     * Persists login, password, host, recipient and subject as one newline-joined record in the
     * order the constructor reads back; a value containing a newline would shift the later fields
     * on reading, and write errors are ignored.
     */
    public final void saveFields()
    {
        try
        {
            WeatherForecast.writeRecord("mail",loginField.value+"\n"+passwordField.value+"\n"+smtpHostField.value+"\n"+recipientField.value+"\n"+subjectField.value);
        }catch(Exception e)
        {
            
        }
    }
}
