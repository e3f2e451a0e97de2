/*
 * Shows a card of one flight's fields, read by key from a JSON record, with the altitude given in
 * feet and metres and a formatted speed. setDetails stores the record, onCreateView binds the
 * views and fills them through updateDetails, and onSaveInstanceState keeps the flight ID plus the
 * JSON text, which onCreate parses back. Keys that are missing or null show "N/A".
 */
package com.draritia.android;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draritia.android.utils.NumericUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail card for one flight. setDetails must be called before the view is created, because
 * onCreateView calls updateDetails, which reads infoObject; a recreated card gets them back from
 * its saved state.
 */
public class InfoFrameDialog extends DialogFragment
{
    
    /**
     * Copied from the "num" argument in onCreate; newInstance sets that argument.
     */
    int           mNum;
    
    private JSONObject infoObject;
    
    private TextView infoFlight, infoFrom, infoFromCity, infoTo, infoToCity;
    
    private ImageView infoImage, infoImage2;
    
    private TextView infoModel, infoModes, infoRegistration;
    
    private TextView infoAltitude, infoAltitudeMeters, infoCourse, infoSpeed,
            infoSquawk, infoRadarStation;
            
    /**
     * Boxed so that it can be null and can be stored with putSerializable.
     */
    private Integer flightId;
    
    /**
     * Create a new instance of InfoFrameDialog, providing "num" as an
     * argument.
     */
    static InfoFrameDialog newInstance(int num) {
        InfoFrameDialog f = new InfoFrameDialog();
        
        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);
        
        return f;
    }
    
    /**
     * When creating, retrieve this instance's number from its arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs arguments, as newInstance supplies them; without them getArguments() returns null
        // and this line throws.
        mNum = getArguments().getInt("num");
        if (savedInstanceState != null) {
            try {
                // If the saved text does not parse, the JSONException is swallowed and the details
                // stay unset.
                setDetails((Integer) savedInstanceState.getSerializable("flightId"), new JSONObject(savedInstanceState.getString("info")));
            } catch (JSONException e) {
            }
        }
        
        int style = DialogFragment.STYLE_NO_TITLE;
        
        // Light background.
        int theme = android.R.style.Theme_DeviceDefault_Light_DialogWhenLarge_NoActionBar;
        
        setStyle(style, theme);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("flightId", flightId);
        // Saves the record as JSON text, which onCreate turns back into a JSONObject.
        outState.putString("info", String.valueOf(infoObject));
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        Dialog d = super.onCreateDialog(savedInstanceState);
        
        // Taps outside do not close the card; the back label does.
        d.setCanceledOnTouchOutside(false);
        return d;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_info, container, false);
        
        infoFlight = (TextView) v.findViewById(R.id.idInfoFlight);
        infoFrom = (TextView) v.findViewById(R.id.idInfoFrom);
        infoFromCity = (TextView) v.findViewById(R.id.idInfoFromCity);
        infoTo = (TextView) v.findViewById(R.id.idInfoTo);
        infoToCity = (TextView) v.findViewById(R.id.idInfoToCity);
        
        infoImage = (ImageView) v.findViewById(R.id.idInfoImage);
        infoImage2 = (ImageView) v.findViewById(R.id.idInfoImage2);
        
        infoModel = (TextView) v.findViewById(R.id.idInfoModel);
        infoModes = (TextView) v.findViewById(R.id.idInfoModes);
        infoRegistration = (TextView) v.findViewById(R.id.idInfoRegistration);
        
        infoAltitude = (TextView) v.findViewById(R.id.idInfoAltitude);
        infoAltitudeMeters = (TextView) v.findViewById(R.id.idInfoAltitudeMeters);
        
        infoCourse = (TextView) v.findViewById(R.id.idInfoCourse);
        
        infoSpeed = (TextView) v.findViewById(R.id.idInfoSpeed);
        
        infoSquawk = (TextView) v.findViewById(R.id.idInfoSquawk);
        
        infoRadarStation = (TextView) v.findViewById(R.id.idInfoRadarStation);
        
        TextView idInfoBack = (TextView) v.findViewById(R.id.idInfoBack);
        idInfoBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
        
        // Fills the views as soon as they are bound, so setDetails must already have run.
        updateDetails(true);
        
        return v;
    }
    
    /**
     * Returns "N/A" when the key is absent or holds JSON null (isNull is true for both) and when
     * getString throws. Example: for {"FN": null}, getValue("FN") returns "N/A".
     */
    private String getValue(String value)
    {
        String res = "N/A";
        if (!infoObject.isNull(value))
        {
            try
            {
                res = infoObject.getString(value);
            }
            catch (JSONException e)
            {
            }
        }
        return res;
    }
    
    /**
     * Returns the text between the first "(" and the first ")". Example: "London (Heathrow)" gives
     * "Heathrow"; text without both brackets, including "N/A" itself, gives "N/A".
     */
    private String getFromBrackets(String value)
    {
        String res = "N/A";
        
        int i1 = value.indexOf("(");
        int i2 = value.indexOf(")");
        if (i1 != -1 && i2 != -1)
        {
            res = value.substring(i1 + 1, i2);
        }
        
        return res;
    }
    
    public void setDetails(Integer flightId, JSONObject infoObject)
    {
        this.flightId = flightId;
        this.infoObject = infoObject;
    }
    
    public void updateDetails(boolean updateImages)
    {
        infoFlight.setText(getValue("FN"));
        
        infoFrom.setText(getValue("FORGIATA") + " (" + getValue("FORG") + ")");
        
        String city = getValue("FORGDECODED");
        city = getFromBrackets(city);
        infoFromCity.setText(city);
        
        infoTo.setText(getValue("FDSTIATA") + " (" + getValue("FDST") + ")");
        
        city = getValue("FDSTDECODED");
        city = getFromBrackets(city);
        infoToCity.setText(city);
        
        infoModel.setText(getValue("AI"));
        
        // Shows FAR with FMS in brackets; infoModes below shows FMS on its own.
        infoRegistration.setText(getValue("FAR") + " (" + getValue("FMS") + ")");
        
        infoModes.setText(getValue("FMS"));
        
        // Converts feet to metres with a cast that truncates. Example: "35000" gives 35000 ×
        // 0.3048 = 10668.0, so 10668 m, and "1001" gives 305.1, so 305 m. "N/A" skips the
        // conversion and shows "(N/A)".
        String FAL = getValue("FAL");
        String FALmeter = "N/A";
        if (!FAL.equals("N/A"))
        {
            Integer iFAL = Integer.parseInt(FAL);
            FAL = NumericUtils.getFormattedNumber(iFAL) + " ft";
            iFAL = (int) (iFAL * 0.3048);
            FALmeter = NumericUtils.getFormattedNumber(iFAL) + " m";
        }
        
        infoAltitude.setText(FAL);
        infoAltitudeMeters.setText("(" + FALmeter + ")");
        
        infoCourse.setText(getValue("FHD"));
        
        // The speed is parsed as a double and formatted by formatSpd with the flag set to true.
        // "N/A" is shown unchanged.
        String FGS = getValue("FGS");
        if (!FGS.equals("N/A"))
        {
            FGS = NumericUtils.formatSpd(Double.parseDouble(FGS), true);
        }
        
        infoSpeed.setText(FGS);
        
        infoSquawk.setText(getValue("FSQ"));
        
        infoRadarStation.setText(getValue("USR"));
        
    }
    
    public Integer getFlightId()
    {
        return flightId;
    }
    
}
