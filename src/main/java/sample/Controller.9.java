package sample;
import java.text.DecimalFormat;
import java.util.ArrayList;
import javafx.fxml.Initializable;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

public class Controller implements Initializable{

    public ModbusController mbController;
    public MBRegManager mbRegManager;

    public TextField gprs_smtp_server;
    public TextField gprs_smtp_user;
    public TextField gprs_apn;
    public TextField gprs_user;
    public TextField gprs_pwd;
    public TextField gprs_smtp_from_email;
    public TextField gprs_smtp_to_email;
    public TextField gprs_smtp_subject;
    public PasswordField gprs_smtp_pwd;
    public TextField gprs_telnum;
    public TextField gprs_pin;
    public TextField gprs_smtp_to_emailName;
    public TextField EPotrebAddr;
    public TextField gprs_http_server;
    public TextField gprs_http_emails;
    public Label lblSoftwareName;
    public TextField EGasCloudPassword;
    public TextField gprs_gascloud_server;
    public TextField gprs_ussd;
    public Label lblSimBalance;
    public TextField gprs_mqtt_server;
    public TextField gprs_mqtt_clientid;
    public TextField gprs_mqtt_login;
    public PasswordField gprs_mqtt_password;
    public TextField EPotreb;

    AboutController aboutWindowController;


    //InstantView

    ArrayList<MBReg> ivAllData = new ArrayList<MBReg>();

    public void InitAllInstantValues(){

        ivAllData.clear();

        ivAllData.add(mbRegManager.GetReg("mbr_storeErrorsSaved"));

        ivAllData.add(mbRegManager.GetReg("mbr_flowInstantSt"));
        ivAllData.add(mbRegManager.GetReg("mbr_flowInstantRab"));

        ivAllData.add(mbRegManager.GetReg("iv_t"));
        ivAllData.add(mbRegManager.GetReg("iv_p"));
        ivAllData.add(mbRegManager.GetReg("iv_ksgf"));
        ivAllData.add(mbRegManager.GetReg("iv_v"));
        ivAllData.add(mbRegManager.GetReg("iv_vst"));
        ivAllData.add(mbRegManager.GetReg("iv_events"));
        ivAllData.add(mbRegManager.GetReg("iv_vsterr"));

        ivAllData.add(mbRegManager.GetReg("ch_t"));
        ivAllData.add(mbRegManager.GetReg("ch_p"));
        ivAllData.add(mbRegManager.GetReg("ch_ksgf"));
        ivAllData.add(mbRegManager.GetReg("ch_v"));
        ivAllData.add(mbRegManager.GetReg("ch_vst"));
        ivAllData.add(mbRegManager.GetReg("ch_vsterr"));
        ivAllData.add(mbRegManager.GetReg("ch_events"));

        ivAllData.add(mbRegManager.GetReg("lh_t"));
        ivAllData.add(mbRegManager.GetReg("lh_p"));
        ivAllData.add(mbRegManager.GetReg("lh_ksgf"));
        ivAllData.add(mbRegManager.GetReg("lh_v"));
        ivAllData.add(mbRegManager.GetReg("lh_vst"));
        ivAllData.add(mbRegManager.GetReg("lh_vsterr"));
        ivAllData.add(mbRegManager.GetReg("lh_events"));

        ivAllData.add(mbRegManager.GetReg("cd_t"));
        ivAllData.add(mbRegManager.GetReg("cd_p"));
        ivAllData.add(mbRegManager.GetReg("cd_ksgf"));
        ivAllData.add(mbRegManager.GetReg("cd_v"));
        ivAllData.add(mbRegManager.GetReg("cd_vst"));
        ivAllData.add(mbRegManager.GetReg("cd_vsterr"));
        ivAllData.add(mbRegManager.GetReg("cd_events"));

        ivAllData.add(mbRegManager.GetReg("ld_t"));
        ivAllData.add(mbRegManager.GetReg("ld_p"));
        ivAllData.add(mbRegManager.GetReg("ld_ksgf"));
        ivAllData.add(mbRegManager.GetReg("ld_v"));
        ivAllData.add(mbRegManager.GetReg("ld_vst"));
        ivAllData.add(mbRegManager.GetReg("ld_vsterr"));
        ivAllData.add(mbRegManager.GetReg("ld_events"));

        ivAllData.add(mbRegManager.GetReg("cm_t"));
        ivAllData.add(mbRegManager.GetReg("cm_p"));
        ivAllData.add(mbRegManager.GetReg("cm_ksgf"));
        ivAllData.add(mbRegManager.GetReg("cm_v"));
        ivAllData.add(mbRegManager.GetReg("cm_vst"));
        ivAllData.add(mbRegManager.GetReg("cm_vsterr"));
        ivAllData.add(mbRegManager.GetReg("cm_events"));

        ivAllData.add(mbRegManager.GetReg("lm_t"));
        ivAllData.add(mbRegManager.GetReg("lm_p"));
        ivAllData.add(mbRegManager.GetReg("lm_ksgf"));
        ivAllData.add(mbRegManager.GetReg("lm_v"));
        ivAllData.add(mbRegManager.GetReg("lm_vst"));
        ivAllData.add(mbRegManager.GetReg("lm_vsterr"));
        ivAllData.add(mbRegManager.GetReg("lm_events"));

        ivAllData.add(mbRegManager.GetReg("vall_ctr"));
        ivAllData.add(mbRegManager.GetReg("vstall_ctr"));
        ivAllData.add(mbRegManager.GetReg("vsterrall_ctr"));
    }

    public TableView<InstantViewItem> ivTable;
    InstantViewItem[] ivData = new InstantViewItem[8];

    public void ReadAllInstantValues(){

        MBCallback cb = new MBCallback();

        cb.addListener((request, answer, user_data) -> {

            ivData[0].iv = mbRegManager.GetReg("iv_t").AsFloat();
            ivData[0].ch = mbRegManager.GetReg("ch_t").AsFloat();
            ivData[0].lh = mbRegManager.GetReg("lh_t").AsFloat();
            ivData[0].cd = mbRegManager.GetReg("cd_t").AsFloat();
            ivData[0].ld = mbRegManager.GetReg("ld_t").AsFloat();
            ivData[0].cm = mbRegManager.GetReg("cm_t").AsFloat();
            ivData[0].lm = mbRegManager.GetReg("lm_t").AsFloat();

            ivData[1].iv = mbRegManager.GetReg("iv_p").AsFloat();
            ivData[1].ch = mbRegManager.GetReg("ch_p").AsFloat();
            ivData[1].lh = mbRegManager.GetReg("lh_p").AsFloat();
            ivData[1].cd = mbRegManager.GetReg("cd_p").AsFloat();
            ivData[1].ld = mbRegManager.GetReg("ld_p").AsFloat();
            ivData[1].cm = mbRegManager.GetReg("cm_p").AsFloat();
            ivData[1].lm = mbRegManager.GetReg("lm_p").AsFloat();

            ivData[2].iv = mbRegManager.GetReg("iv_ksgf").AsFloat();
            ivData[2].ch = mbRegManager.GetReg("ch_ksgf").AsFloat();
            ivData[2].lh = mbRegManager.GetReg("lh_ksgf").AsFloat();
            ivData[2].cd = mbRegManager.GetReg("cd_ksgf").AsFloat();
            ivData[2].ld = mbRegManager.GetReg("ld_ksgf").AsFloat();
            ivData[2].cm = mbRegManager.GetReg("cm_ksgf").AsFloat();
            ivData[2].lm = mbRegManager.GetReg("lm_ksgf").AsFloat();

            ivData[3].isLongVal = true;
            ivData[3].used = true;
            ivData[3].dvalue = mbRegManager.GetReg("vall_ctr").AsDouble();
            ivData[3].ch = mbRegManager.GetReg("ch_v").AsFloat();
            ivData[3].lh = mbRegManager.GetReg("lh_v").AsFloat();
            ivData[3].cd = mbRegManager.GetReg("cd_v").AsFloat();
            ivData[3].ld = mbRegManager.GetReg("ld_v").AsFloat();
            ivData[3].cm = mbRegManager.GetReg("cm_v").AsFloat();
            ivData[3].lm = mbRegManager.GetReg("lm_v").AsFloat();

            ivData[4].isLongVal = true;
            ivData[4].used = true;
            ivData[4].dvalue = mbRegManager.GetReg("vstall_ctr").AsDouble();
            ivData[4].ch = mbRegManager.GetReg("ch_vst").AsFloat();
            ivData[4].lh = mbRegManager.GetReg("lh_vst").AsFloat();
            ivData[4].cd = mbRegManager.GetReg("cd_vst").AsFloat();
            ivData[4].ld = mbRegManager.GetReg("ld_vst").AsFloat();
            ivData[4].cm = mbRegManager.GetReg("cm_vst").AsFloat();
            ivData[4].lm = mbRegManager.GetReg("lm_vst").AsFloat();

            ivData[5].isLongVal = true;
            ivData[5].used = true;
            ivData[5].dvalue = mbRegManager.GetReg("vsterrall_ctr").AsDouble();
            ivData[5].ch = mbRegManager.GetReg("ch_vsterr").AsFloat();
            ivData[5].lh = mbRegManager.GetReg("lh_vsterr").AsFloat();
            ivData[5].cd = mbRegManager.GetReg("cd_vsterr").AsFloat();
            ivData[5].ld = mbRegManager.GetReg("ld_vsterr").AsFloat();
            ivData[5].cm = mbRegManager.GetReg("cm_vsterr").AsFloat();
            ivData[5].lm = mbRegManager.GetReg("lm_vsterr").AsFloat();

            ivData[6].used = false;
            ivData[6].used2 = true;
            ivData[6].iv = mbRegManager.GetReg("mbr_flowInstantRab").AsFloat();

            ivData[7].used = false;
            ivData[7].used2 = true;
            ivData[7].iv = mbRegManager.GetReg("mbr_flowInstantSt").AsFloat();

            ivTable.refresh();

            UpdateErrorsTable();

            DataProgressInd.setVisible(false);
            DataStatus.setText("");
            dataStatusTimer.playFromStart();
        });

        DataProgressInd.setVisible(true);
        DataStatus.setText("");

        SendPackets(mbController.getAddress(), (byte) 4, ivAllData, priority_t.HOLDING_PRIORITY, cb);
    }


    public ProgressIndicator DataProgressInd;
    public Label DataStatus;
    public Hyperlink ErrorsLink;
    public TableView<ErrorsViewItem> errorsTable;
    ErrorsViewItem[] errorsViewData = new ErrorsViewItem[6];

    private void UpdateErrorsTable(){

        Long errors = mbRegManager.GetReg("iv_events").AsLong();
        Long storeErrorsSaved = mbRegManager.GetReg("mbr_storeErrorsSaved").AsLong();

        errorsViewData[0].isRaised = ((errors & 2L) != 0);

        errorsViewData[1].isRaised = ((errors & 8L) != 0) || ((errors & 0x10000L) != 0);
        errorsViewData[2].isRaised = ((errors & 0x200L) != 0);
        errorsViewData[3].isRaised = ((errors & 0x4000L) != 0);
        errorsViewData[4].isRaised = ((errors & 0x2000L) != 0);

        if(errorsViewData[5].isInited)
            errorsViewData[5].fval = mbRegManager.GetReg("mbr_vbatOst").AsFloat();

        errorsViewData[0].extraFlag = ((storeErrorsSaved & 2L) != 0);

        errorsViewData[1].extraFlag = ((storeErrorsSaved & 8L) != 0) || ((storeErrorsSaved & 0x10000L) != 0);
        errorsViewData[2].extraFlag = ((storeErrorsSaved & 0x200L) != 0);
        errorsViewData[3].extraFlag = ((storeErrorsSaved & 0x4000L) != 0);
        errorsViewData[4].extraFlag = ((storeErrorsSaved & 0x2000L) != 0);

        Boolean hasError = false;

        for(int i = 0; i < errorsViewData.length; i++){
            if(errorsViewData[i].isInited)
                hasError |= errorsViewData[i].isRaised || errorsViewData[i].extraFlag;
        }

        ErrorsLink.setVisible(hasError);

        errorsTable.refresh();
    }

    private String GetReadString(MBPacket request, MBPacket answer){
        return ConvertAnswerToString(answer.data);
    }

    private MBCallback CreateReadStringCallback(){

        MBCallback cb2 = new MBCallback();

        cb2.addListener((request, answer, user_data) -> {

            switch(request.data.get(0).intValue()){
                case 1:             gprs_apn.setText(GetReadString(request, answer));  break;
                case 2:         gprs_user.setText(GetReadString(request, answer));  break;
                case 3:            gprs_pwd.setText(GetReadString(request, answer));  break;

                case 4:        gprs_smtp_server.setText(GetReadString(request, answer));  break;
                case 5:       gprs_smtp_user.setText(GetReadString(request, answer));  break;
                case 6:          gprs_smtp_pwd.setText(GetReadString(request, answer));  break;
                case 7:       gprs_smtp_from_email.setText(GetReadString(request, answer));  break;
                case 9:         gprs_smtp_to_email.setText(GetReadString(request, answer));  break;
                case 10:        gprs_smtp_to_emailName.setText(GetReadString(request, answer));  break;
                case 11:         gprs_smtp_subject.setText(GetReadString(request, answer));  break;

                case 12:                        EPotreb.setText(GetReadString(request, answer));  break;

                case 14:         gprs_telnum.setText(GetReadString(request, answer)); break;
                case 15:               gprs_pin.setText(GetReadString(request, answer));  break;

                case 17:                        EPotrebAddr.setText(GetReadString(request, answer));  break;

                case 18:          aboutWindowController.setImei(GetReadString(request, answer));  break;

                case 19:         gprs_http_server.setText(GetReadString(request, answer)); break;
                case 20:         gprs_http_emails.setText(GetReadString(request, answer)); break;
                case 21:       lblSoftwareName.setText("Идентификационное наименование ПО: " + GetReadString(request, answer)); break;

                case 22:          aboutWindowController.setIccid(GetReadString(request, answer));  break;
                case 23:          gprs_gascloud_server.setText(GetReadString(request, answer));  break;
                case 24:          EGasCloudPassword.setText(GetReadString(request, answer));  break;

                case 26:          gprs_ussd.setText(GetReadString(request, answer));  break;
                case 27:          lblSimBalance.setText("Баланс сим-карты: " + GetReadString(request, answer));  break;

                case 28:          gprs_mqtt_server.setText(GetReadString(request, answer));  break;
                case 29:          gprs_mqtt_clientid.setText(GetReadString(request, answer));  break;
                case 30:          gprs_mqtt_login.setText(GetReadString(request, answer));  break;
                case 31:          gprs_mqtt_password.setText(GetReadString(request, answer));  break;
            }
        });

        return cb2;
    }

    public static String DoubleWrap(double value){

        DecimalFormat df = new DecimalFormat("#");
        df.setMaximumFractionDigits(5);

        return df.format(value).replace(',', '.');
    }
}
