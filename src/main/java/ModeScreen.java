/**
 * Sends a feedback report by SMTP on a background thread, built from the fields of a FeedbackForm
 * that it creates and listens to. onCommand may save the fields, then either starts sending or
 * slides back to the weather form, and startSending runs run on a new thread. The mode set at
 * construction decides the checks made, what the report holds, whether a second notice goes to the
 * reply-to address, and whether any screen, wait indicator or dialog is shown. The step field
 * records progress so that a failure message tells how far sending got.
 */
public final class ModeScreen
    implements CommandListener2, Runnable
{

    public ModeScreen() {
        controller =  new FeedbackForm(0);
        step = 0;
        mode = 0;
        controller.setListener(this);
    }

    /**
     * Mode 0 checks a reply-to address and also mails a notice to it, mode 2 sends silently, and
     * any other value sends only the body text.
     */
    public ModeScreen(int j) {
        controller =  new FeedbackForm(0);
        step = 0;
        mode = 0;
        mode = j;
        controller = new FeedbackForm(mode);
        controller.setListener(this);
    }

    public final void run() {
        String s;
        try {
            if(mode == 0 || mode == 2) {
                if(mode == 0 && (controller.replyToField.value.trim().indexOf("@") == -1 || controller.replyToField.value.trim().equals("@") || controller.replyToField.value.trim().lastIndexOf('.') < controller.replyToField.value.trim().indexOf('@') )) {
                    Navigator.showCanvas(controller);
                   main.showDialog("Ошибка","Введите адрес электронной почты для ответа",2000);
                    if(WeatherForecast.voiceAlert)
                        WeatherForecast.audioPlayer.play("error");
                   
                    return;
                }
                // Silent reports get a fixed reply-to value, since the address check above runs
                // only in mode 0.
                if(mode == 2)
                    controller.replyToField.setValue("autoreplay");
                if(mode != 2) { // the silent report leaves the screen as it is
                Navigator.showScreen(main.instance.weatherForm);
                if(!main.instance.noAlert)
                    Navigator.showWait();
                }
                // The report holds the reply-to value and the body, an optional stored error
                // record, then platform, free heap, frame rate, thread count, screen size and
                // touch support, each followed by " \n".
                s = "Ответить на: ".concat(String.valueOf(controller.replyToField.value)).concat(" \n").concat(String.valueOf(controller.bodyField.value));
                // The stored "err" record is appended only when it exists and the form's hasError
                // flag is set.
                if(WeatherForecast.recordExists("err") && controller.hasError)
                    s = String.valueOf(s).concat(String.valueOf(WeatherForecast.readRecord("err")));
                s = String.valueOf(s).concat(" \n").concat(String.valueOf(System.getProperty("microedition.platform"))).concat(" \n");
                s = String.valueOf(s).concat("Heap ").concat(String.valueOf(Runtime.getRuntime().freeMemory())).concat(" \n");
                s = String.valueOf(s).concat("Fps ").concat(String.valueOf(main.instance.weatherAnimation.getFrameRate())).concat(" \n");
                s = String.valueOf(s).concat("Threads ").concat(String.valueOf(Thread.activeCount())).concat(" \n");
                s = String.valueOf(s).concat("Screensize ").concat(String.valueOf(main.instance.weatherForm.getWidth())).concat("x").concat(String.valueOf(main.instance.weatherForm.getHeight())).concat(" \n");
                s = String.valueOf(s).concat("Touchscreen ").concat(String.valueOf(main.instance.weatherForm.hasPointerEvents())).concat(" \n");
            } else {
                if(!main.instance.noAlert)
                    Navigator.showWait();
                s = controller.bodyField.value;
            }
            s = String.valueOf(s).concat(" \nОтправлено с ").concat(String.valueOf(main.instance.appTitle));
            // The body is encoded with false and the subjects below with true, and the body is
            // sent under headers declaring UTF-8 quoted-printable.
            String encodedBody = TextEncoder.encode(s, false);
            // An exception thrown before this line reports whatever step already held: 0 after
            // construction, or 8 after an earlier success.
            step = 2;
            // The host field must read host:port, such as "smtp.host:25". Without a numeric port
            // the connect line throws, and the error reports step 4.
            String hostAndPort[] = WeatherForecast.splitString(controller.smtpHostField.value, ":");
            step = 3;
            MailSender mailsender = new MailSender(new Transport());
            step = 4;
            mailsender.connect(hostAndPort[0], Integer.parseInt(hostAndPort[1]), controller.loginField.value, controller.passwordField.value);
            step = 5;
            MailMessage mailmessage = new MailMessage(controller.loginField.value, controller.recipientField.value, TextEncoder.encode(controller.subjectField.value, true));
            step = 6;
            mailmessage.addHeader("X-mailer: 1.0");
            mailmessage.addHeader("Content-Type: text/plain; charset=UTF-8");
            mailmessage.addHeader("Content-Transfer-Encoding: quoted-printable");
            mailmessage.setBody(String.valueOf(encodedBody).concat("\r\n"));
            step = 7;
            mailsender.send(mailmessage);
            mailsender.finish();
            if(mode == 0) {
                // Only mode 0 sends this second message. It uses a new connection with the same
                // credentials and goes to the reply-to address. Step restarts at 2, so failures
                // here report the same numbers as the first message.
                String encodedReply = TextEncoder.encode("Это сообщение автоматически отправлено с программы ".concat(String.valueOf(main.instance.appTitle)).concat(", отвечать на него не нужно. Автор программы свяжеться с Вами со своей электронной почты author@mail.example"), false);
                step = 2;
                String replyHostAndPort[] = WeatherForecast.splitString(controller.smtpHostField.value, ":");
                step = 3;
                MailSender mailsender1 = new MailSender(new Transport());
                step = 4;
                mailsender1.connect(replyHostAndPort[0], Integer.parseInt(replyHostAndPort[1]), controller.loginField.value, controller.passwordField.value);
                step = 5;
                MailMessage mailmessage1 = new MailMessage(controller.loginField.value, controller.replyToField.value, TextEncoder.encode("Автоматическое оповещение", true));
                step = 6;
                mailmessage1.addHeader("X-mailer: 1.0");
                mailmessage1.addHeader("Content-Type: text/plain; charset=UTF-8");
                mailmessage1.addHeader("Content-Transfer-Encoding: quoted-printable");
                mailmessage1.setBody(String.valueOf(encodedReply).concat("\r\n"));
                step = 7;
                mailsender1.send(mailmessage1);
                mailsender1.finish();
            }
            step = 8;
            // The stored error record is deleted only after every message of this run has been
            // sent.
            if(mode == 0 || mode == 2)
                WeatherForecast.deleteRecord("err");
            if(mode != 2) {
                Navigator.showScreen(main.instance.weatherForm);
                if(!main.instance.noAlert)
                    Navigator.hideWait();
                main.showDialog("Инфо","Сообщение успешно отправлено",2000);
                if(WeatherForecast.voiceAlert)
                    WeatherForecast.audioPlayer.play("info");
            }
        }
        catch(Exception exception) {
        	// In silent mode, errors produce no message, dialog or screen change.
        	if (mode!=2)
        	{
            main.instance.showError("send mail:  ".concat(String.valueOf(step)).concat(" ").concat(String.valueOf(exception.toString())));
            Navigator.showScreen(main.instance.weatherForm);
            if(!main.instance.noAlert)
                Navigator.hideWait();
            main.showDialog("Инфо","Возникла ошибка при отправке\n".concat(String.valueOf(exception.toString())),2000);
        	}
        }
    }

    public final void onCommand(Command2 command2, MenuCanvas menucanvas) {
        // Modes other than 0 save the field values before the command is acted on.
        if(mode != 0)
            controller.saveFields();
        if(command2 == FeedbackForm.sendCommand)
            startSending();
        else
        if(command2 == FeedbackForm.backCommand)
            Navigator.showScreenWithSlide(main.instance.weatherForm, Navigator.slideBack);
    }

    /**
     * Each call starts a separate thread, and run reads the form fields as they are when it
     * executes.
     */
    public final void startSending() {
        (new Thread(this)).start();
    }

    FeedbackForm controller;
    /**
     * Last stage reached in the current send, shown in error messages.
     */
    private int step;
    private int mode;
}
