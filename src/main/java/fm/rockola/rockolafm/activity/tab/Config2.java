/*
 * Lets the user switch a stored setting that allows updates over wifi, and keeps a switch image
 * and a hint text in line with the stored value. The setting lives in the config store reached
 * through Model.getInstance().global, as "CONFIG_NAME_UPDATE_ON_WIFI" holding "CONFIG_VALUE_YES"
 * or "CONFIG_VALUE_NO". Turning it on takes effect at once, while turning it off first asks for
 * confirmation in a dialog. A receiver, registered in onResume and unregistered in onStop, redraws
 * the switch when the services report they are connected.
 */
package fm.rockola.rockolafm.activity.tab;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fm.rockola.R;
import fm.rockola.rockolafm.base.BaseActivity;
import fm.rockola.rockolafm.modelo.Model;
import fm.rockola.rockolafm.util.Utils;

public class Config2 extends BaseActivity {

    ImageView wifiBox;
	TextView text;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config2);
		
		wifiBox=(ImageView)findViewById(R.id.imageView1);
		text=(TextView)findViewById(R.id.textView3);
		
	}

	@Override
	public void onBackPressed() {
		volver(null);
	}

	/**
	 * Does nothing while the service is down. Turning on stores YES, tracks the event, redraws the
	 * switch, then starts the renovation sequence; turning off only opens the dialog, and the
	 * dialog's buttons write the value.
	 */
	public void switcher(View v){
		if(Utils.serviceUp()){
			if(!getWifiStatus()){
				// Reactivar wifi
				Model.getInstance().global.insertConfigWithName("CONFIG_NAME_UPDATE_ON_WIFI","CONFIG_VALUE_YES");
                Model.getInstance().global.trackEvent("config","allow-updates","YES",1);
				updateCheckStatus();
                Model.getInstance().global.getActionManager().startRenovationSequence();
			}else{
				// No permitir wifi
                wifiOff(this).show();
			}
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Services can connect after the screen has already resumed with the default "off"
			// view, so the switch is redrawn once they are up.
			if (intent.getAction().equals("fm.biit.biitfm.service.GlobalService.SERVICES_CONNECTED")) {
                updateCheckStatus();
			}

		}
	};
	
	
	@Override
	protected void onStop() {
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
		// the exception is caught and ignored so onStop still reaches super.onStop.
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
		}
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs before the receiver is registered, so a service that is already up is shown at once
		// without waiting for a broadcast.
		updateCheckStatus();
		
		IntentFilter iff = new IntentFilter();
		iff.addAction("fm.biit.biitfm.service.GlobalService.SERVICES_CONNECTED");
        registerReceiver(receiver, iff);

        if(getWifiStatus())
            text.setText(getString(R.string.configuracion_actualizacion));
        else
            text.setText(getString(R.string.configuracion_aviso_wifinopermitido));

	}

	
	public void volver(View v){
		this.finish();
		overridePendingTransition(R.anim.fadein,R.anim.fadeout);
	}

    private void updateCheckStatus(){
        if(getWifiStatus()) {
            wifiBox.setImageResource(R.drawable.onswitch);
            text.setText(getString(R.string.configuracion_actualizacion));
        }else{
            wifiBox.setImageResource(R.drawable.offswitch);
            text.setText(getString(R.string.configuracion_aviso_wifinopermitido));
        }
    }

    /**
     * Reads the stored flag, or falls back to "CONFIG_VALUE_NO" when the service is down, so in
     * that state the switch always shows off.
     */
    private boolean getWifiStatus(){

        String configValue="CONFIG_VALUE_NO";

        if(Utils.serviceUp())
            configValue=Model.getInstance().global.getConfigWithName("CONFIG_NAME_UPDATE_ON_WIFI");

        return configValue.equals("CONFIG_VALUE_YES");
    }


    /**
     * The dialog cannot be cancelled, so one of the two buttons must be pressed. Continue stores
     * NO and tracks it. Cancel writes YES back, keeping the setting on, and redraws the switch.
     */
    public AlertDialog wifiOff(Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        String message = getString(R.string.configuracion_aviso_novasapermitirwifi);

        String positive = getString(R.string.global_continuar);
        String negative = getString(R.string.global_cancelar);

        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Model.getInstance().global.insertConfigWithName("CONFIG_NAME_UPDATE_ON_WIFI","CONFIG_VALUE_NO");
                        Model.getInstance().global.trackEvent("config","allow-updates","NO",1);
                        updateCheckStatus();
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Model.getInstance().global.insertConfigWithName("CONFIG_NAME_UPDATE_ON_WIFI","CONFIG_VALUE_YES");
                        updateCheckStatus();
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();

        return alert;
    }


}
