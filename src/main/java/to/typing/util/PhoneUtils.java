/*
 * Static helpers that map ISO country codes to display names, build a country list with dialing
 * codes, normalize phone numbers through libphonenumber and resolve a contact name or a user jid
 * from a number. Country lookups scan the platform's available locales, and the small ourLocales
 * table filled in the static block either backs them up or adds to them. Phone lookups query
 * content providers through the given Context's ContentResolver and close their cursors before
 * returning.
 */
package to.typing.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import to.typing.Log;
import to.typing.content_providers.contracts.UserContract;

public class PhoneUtils {
    /**
     * Two-letter ISO 3166 code to English name, for countries added on top of what the platform
     * locales provide.
     */
    private static HashMap <String,String> ourLocales = new HashMap<String, String>();
    private static String TAG;

    static 
    {
        ourLocales.put("AE", "United Arab Emirates");
        ourLocales.put("YE", "Yemen");
        ourLocales.put("JO", "Jordan");
        ourLocales.put("OM", "Oman");
        TAG = PhoneUtils.class.getName();
    }
    
    /**
     * Returns the locale display name for a two-letter code, then the ourLocales name, and
     * otherwise logs and returns "". Example: "JO" yields the platform name if any available
     * locale has country JO, otherwise "Jordan".
     */
    public static String getCountryDisplayNameFromCountryIso3166(String isoCompare)
    {
        //Get all countries
        String iso;
        String country;
        Locale loc[]= SimpleDateFormat.getAvailableLocales();

        for(Locale l:loc)
        {
            iso=l.getCountry();
            country=l.getDisplayCountry();
          
           // Skips language-only locales, whose country is empty, and entries without a usable
           // display name.
           if(iso.length()==2 && country.length()>1)
           {
                if (iso.equals(isoCompare))
                    return country;
           }
           
        }
        
        for (String k : ourLocales.keySet())
        {
            if (k.equals(isoCompare))
            {
                return ourLocales.get(k);
            }
        }
        Log.e(TAG,"failed to get country display name for iso3166:"+isoCompare);
        return "";
    }

    /**
     * Returns "" for a null or empty number, a null context or no matching contact; when several
     * contacts match, the first row of the PhoneLookup cursor wins.
     */
    public static String getContactDisplayNameByNumber(Context context, String number) {
        String name = "";
        if (number == null || number.length() == 0) return name;
        // The number is URI-encoded so characters such as + or spaces stay inside one path segment
        // of the filter URI.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        if (context != null)
        {
            ContentResolver contentResolver = context.getContentResolver();
            Cursor contactLookup = contentResolver.query(uri, new String[]{BaseColumns._ID, ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            try {
                if (contactLookup != null && contactLookup.getCount() > 0) {
                    contactLookup.moveToNext();
                    name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                }
            } finally {
                if (contactLookup != null) {
                    contactLookup.close();
                }
            }
        }

        return name;
    }
    
    /**
     * Returns one Country per distinct two-letter code, in HashMap order rather than sorted.
     */
    public static ArrayList<Country> getAllCountries()
    { 
        Locale loc[]=Locale.getAvailableLocales();
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance(); 
        HashMap<String,Country> map = new HashMap<String,Country>();
        // ourLocales entries go in first, so their names win when a platform locale later reports
        // the same code.
        for(String k : ourLocales.keySet())
        {
            String country = ourLocales.get(k);
            String iso3166 = k;
            // libphonenumber returns 0 for a region it does not know, which then appears as the
            // phone code "0".
            String phoneCode = String.valueOf(phoneUtil.getCountryCodeForRegion(k));
            map.put(k, new Country(iso3166,phoneCode ,country ));
        }
       

        //Get all countries
        String iso;
        String country;
        
        for(Locale l:loc)
        {
            iso=l.getCountry();
            country=l.getDisplayCountry();
            if(iso.length()==2 && country.length()>1)
            {
                // Many locales share a country (en_US and es_US both give US); only the first one
                // seen is kept.
                if (!map.containsKey(iso))
                {
                    String phoneCode = String.valueOf(phoneUtil.getCountryCodeForRegion(iso));
                    map.put(iso, new Country(iso,phoneCode,country));
                }
            }
            
        }
        return new ArrayList<Country>(map.values());
    }
    /**
     * Matches either the three-letter ISO code or the two-letter code, e.g. "JOR" or "JO", and
     * returns the display name of the first matching locale in platform order, or null if none
     * matches.
     */
    public static String getCountryFromCountryCode(String isoCompare)
    {
        //Get all countries
        String iso, code, country;
        String returnCountry = null;
        Locale [] loc = Locale.getAvailableLocales();

        for(Locale l:loc)
        {
            iso= l.getISO3Country();
            country=l.getCountry();
            returnCountry = l.getDisplayCountry();
            if(!"".equals(iso) && !"".equals(country) && !"".equals(returnCountry)
                    && (iso.equals(isoCompare) || country.equals(isoCompare)))
            {
                return returnCountry;
            }
        } 
        return null;
    }
        /**
         * Formats the number if it is valid for defaultRegion; otherwise it reparses the number
         * against every supported region and formats it only when exactly one region accepts it.
         * Any parse failure propagates, including one raised while trying another region, which
         * ends the search.
         */
        public static String tryToConvertPhoneNumberToFormat(String phoneFormat,
            PhoneNumberUtil.PhoneNumberFormat format,String defaultRegion) throws Exception
        {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            String regionRet=null;
            HashMap<String,Phonenumber.PhoneNumber> validIn = new HashMap<String,Phonenumber.PhoneNumber>();
            Phonenumber.PhoneNumber number2 = phoneUtil.parse(phoneFormat, defaultRegion);
            if (!phoneUtil.isValidNumber(number2))
            {
            // try every supported region; the number must be valid in exactly one
            Set<String> availableRegionCodes = PhoneNumberUtil.getInstance().getSupportedRegions();
            for (String availableRegionCode : availableRegionCodes) {
               number2 = phoneUtil.parse(phoneFormat, availableRegionCode);
               if (phoneUtil.isValidNumber(number2))
               {
                       regionRet = availableRegionCode;
                       validIn.put(regionRet,number2);
                       // Stops at the second accepting region, since the result would be
                       // ambiguous.
                       if (validIn.size() > 1)
                       {
                            throw new Exception("input phone number unable to internationalize it: matches more then one possible region");                            
                       }
                       
               }   
            } 
            if (validIn.size()==0)
            {
               throw new Exception("input phone number unable to internationalize it: matches more no possible region");
            }
            // regionRet is the only key in validIn at this point, so this is the single accepted
            // parse.
            Phonenumber.PhoneNumber ph = validIn.get(regionRet);
            return phoneUtil.format(ph, format);
            
            
            }
            else
            {
                return phoneUtil.format(number2, format);
            }
            
        }

    /**
     * Matches by substring through SQL LIKE, so "5551234" finds a stored "+15551234", and % or _
     * in the input act as wildcards. Returns the jid of the first matching row, or null when
     * nothing matches.
     */
    public static String getJidByPhoneNumber (Context context, String smsNumber) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(UserContract.CONTENT_URI, null,
                "phone_number like ?",
                new String[] { "%" + smsNumber + "%" }, null);
        String jid = null;
        if (cursor.moveToFirst()) {
            jid = cursor.getString(cursor.getColumnIndex("jid"));
        }
        cursor.close();

        return jid;
    }
}
