package com.privorix.PrivoRix.MyProfileActivities;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import com.privorix.PrivoRix.Mixpanel;
import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpObjects.AppSettingsLocal;
import com.privorix.PrivoRix.Utility;

public class LocalAppSettings extends AppCompatActivity
{
    /*
    Class for the viewing and updating of device local settings
     */

    private AppSettingsLocal localSettings = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_settings);

        Mixpanel.LogToMixpanel(this, "My Profile>> App Settings");

        Switch switchTransaction = findViewById(R.id.AppSettingsSwitchTransNotifications);
        Switch switchInformation = findViewById(R.id.AppSettingsSwitchGenNotifications);
        Switch switchPromotional = findViewById(R.id.AppSettingsSwitchPromoNotifications);
        Switch switchMixpanel = findViewById(R.id.AppSettingsSwitchMixpanel);

        // switchMixpanel is not part of this null check, yet it is dereferenced below.
        if (switchTransaction != null && switchInformation != null && switchPromotional != null)
        {
            //Retrieve user's current saved settings
            // The session object is held and changed in place by the switch handlers; it is
            // written back in onPause.
            localSettings = SessionVariables.Get.AppSettingsLocal(this);

            switchTransaction.setChecked(localSettings.transactionNotifications);
            switchInformation.setChecked(localSettings.informationNotifications);
            switchPromotional.setChecked(localSettings.promotionalNotifications);
            // The switch shows opt-in, the inverse of the opted-out flag.
            switchMixpanel.setChecked(!Mixpanel.UserOptedOut(this));

            switchTransaction.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    TransSwitchChanged(isChecked);
                }
            });

            switchInformation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    InfoSwitchChanged(isChecked);
                }
            });

            switchPromotional.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    PromoSwitchChanged(isChecked);
                }
            });

            switchMixpanel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    MixpanelSwitchChanged(isChecked);
                }
            });
        } else
        {
            Utility.ToastMessage(this, this.getString(R.string.Message_SomethingWentWrong));
            Utility.FinishActivity(this);
        }
    }

    @Override
    protected void onPause()
    {
        // Saving happens on every pause, so changes are kept even if the process is later killed
        // without onDestroy.
        super.onPause();

        //Save local settings to the session
        SessionVariables.Set.AppSettingsLocal(this, this.localSettings);
    }

    private void TransSwitchChanged(boolean status)
    {
        //Set the transaction notification local setting
        this.localSettings.transactionNotifications = status;
    }

    private void InfoSwitchChanged(boolean status)
    {
        //Set the information notification local setting
        this.localSettings.informationNotifications = status;
    }

    private void PromoSwitchChanged(boolean status)
    {
        //Set the promotional notification local setting
        this.localSettings.promotionalNotifications = status;
    }

    private void MixpanelSwitchChanged(boolean status)
    {
        //Enable/Disable Mixpanel user opt in
        Mixpanel.OptInOut(this, status);
    }
}
