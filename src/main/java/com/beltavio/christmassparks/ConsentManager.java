/*
 * Requests the user's ad consent status and reports the personalized flag to its host through
 * setAdsEnabled. One constructor serves a MainActivity and the other a Settings screen; each sets
 * only its own host field and starts a status request at once. When the d() check is true and the
 * status is neither PERSONALIZED nor NON_PERSONALIZED, a consent form is shown, and its callback
 * reports the result later. release() clears both hosts, so callbacks that arrive afterwards
 * report to no one.
 */
package com.beltavio.christmassparks;

import android.content.Context;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.net.MalformedURLException;
import java.net.URL;

public class ConsentManager
{
    private Context context;
    private MainActivity activity;
    private Settings settings;
    private ConsentForm consentForm;
    private String[] publisherIds = {"pub-0000000000000000"};
    /**
     * Starts false, so an error before any status arrives reports false to the host.
     */
    private boolean personalized = false;

    public ConsentManager(MainActivity activity)
    {
        this.activity = activity;
        context = activity;

        requestConsent();
    }

    public ConsentManager(Settings settings)
    {
        this.settings = settings;
        context = settings;

        requestConsentForSettings();
    }

    public void release()
    {
        activity = null;
        settings = null;
    }

    private void requestConsent()
    {
        ConsentInformation consentInformation = ConsentInformation.a(context);

        consentInformation.a(publisherIds, new ConsentInfoUpdateListener()
        {
            @Override
            public void a(ConsentStatus consentStatus)
            {
                // This is the same check that isInEeaOrUnknown returns; when it is false, the
                // status is not inspected and personalized becomes true.
                if (consentInformation.d())
                {
                    if (consentStatus == ConsentStatus.PERSONALIZED)
                    {
                        personalized = true;
                    }
                    else if (consentStatus == ConsentStatus.NON_PERSONALIZED)
                    {
                        personalized = false;
                    }
                    else
                    {
                        // Returns without notifying the host here; the form's ConsentFormCallback
                        // notifies it instead.
                        showConsentForm();
                        return;
                    }
                }
                else
                {
                    personalized = true;
                }

                // The host is null if release() ran before this callback arrived.
                if (activity != null)
                {
                    activity.setAdsEnabled(personalized);
                }
            }

            @Override
            public void a(String errorDescription)
            {
                // On the error callback, the host gets whatever personalized already holds.
                if (activity != null)
                {
                    activity.setAdsEnabled(personalized);
                }
            }
        });
    }

    /**
     * Mirrors requestConsent, except that it reports to settings instead of activity.
     */
    private void requestConsentForSettings()
    {
        ConsentInformation consentInformation = ConsentInformation.a(context);

        consentInformation.a(publisherIds, new ConsentInfoUpdateListener()
        {
            @Override
            public void a(ConsentStatus consentStatus)
            {
                if (consentInformation.d())
                {
                    if (consentStatus == ConsentStatus.PERSONALIZED)
                    {
                        personalized = true;
                    }
                    else if (consentStatus == ConsentStatus.NON_PERSONALIZED)
                    {
                        personalized = false;
                    }
                    else
                    {
                        showConsentForm();
                        return;
                    }
                }
                else
                {
                    personalized = true;
                }

                if (settings != null)
                {
                    settings.setAdsEnabled(personalized);
                }
            }

            @Override
            public void a(String errorDescription)
            {
                if (settings != null)
                {
                    settings.setAdsEnabled(personalized);
                }
            }
        });
    }

    /**
     * Reads the same d() check used by the status callbacks, without starting a request.
     */
    public boolean isInEeaOrUnknown()
    {
        ConsentInformation consentInformation = ConsentInformation.a(context);
        return consentInformation.d();
    }

    public void showConsentFormIfNeeded()
    {
        ConsentInformation consentInformation = ConsentInformation.a(context);
        if (consentInformation.d())
        {
            showConsentForm();
        }
    }

    /**
     * Builds a new form on every call and keeps it in consentForm, where the form callback can
     * reach it.
     */
    private void showConsentForm()
    {
        URL privacyUrl = null;

        try
        {
            privacyUrl = new URL("http://appmaker.example/privacy-policy/");
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }

        ConsentFormCallback consentFormCallback = new ConsentFormCallback();
        consentForm = new ConsentForm.Builder(context, privacyUrl)
                .a(consentFormCallback)
                .c()
                .b()
                .a();
        consentForm.a();
    }

    public class ConsentFormCallback extends ConsentFormListener
    {
        @Override
        public void a()
        {
            super.a();

            // The null check covers a callback that arrives before consentForm is assigned.
            if (consentForm != null)
            {
                consentForm.b();
            }
        }

        @Override
        public void a(ConsentStatus consentStatus, Boolean userPrefersAdFree)
        {
            super.a(consentStatus, userPrefersAdFree);

            // Any status other than these two leaves personalized as it was before the host is
            // notified.
            if (consentStatus == ConsentStatus.PERSONALIZED)
            {
                personalized = true;
            }
            else if (consentStatus == ConsentStatus.NON_PERSONALIZED)
            {
                personalized = false;
            }

            notifyHosts();
        }

        @Override
        public void b()
        {
            super.b();
        }

        @Override
        public void a(String error)
        {
            super.a(error);

            // The form could not load: the hosts get the last known value, as on a status error.
            notifyHosts();
        }

        /**
         * Each constructor sets only one host, so at most one branch runs, and both are skipped
         * after release().
         */
        private void notifyHosts()
        {
            if (activity != null)
            {
                activity.setAdsEnabled(personalized);
            }
            else if (settings != null)
            {
                settings.setAdsEnabled(personalized);
            }
        }
    }
}
