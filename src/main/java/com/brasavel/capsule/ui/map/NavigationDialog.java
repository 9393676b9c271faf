/*
 * Offers a bottom-docked dialog that starts navigation to one holder position in an external map
 * app or web page. The constructor inflates the layout, styles the window and makes this dialog
 * the click listener of all five buttons. onClick then builds a URI for the pressed button from
 * the HolderPositionDto given at construction. For the Baidu, Amap and Google buttons,
 * isAppInstalled chooses between an app-specific URI or component and a web URL, while the Waze
 * button always uses one https link. Only the cancel button dismisses the dialog; starting a map
 * leaves it open.
 */
package com.brasavel.capsule.ui.map;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.utils.CoordinateConvert;
import com.brasavel.utils.StringUtil;

public class NavigationDialog extends Dialog implements View.OnClickListener {
    private static final String BAIDU_PACKAGENAME = "com.baidu.BaiduMap";
    private static final String AMAP_PACKAGENAME = "com.autonavi.minimap";
    private static final String GOOGLE_PACKAGENAME = "com.google.android.apps.maps";
    /**
     * Used to start the map activities, to check installed packages and to read the app name that
     * the Baidu and Amap URLs send as their source.
     */
    private Activity act;

    @ViewInject(R.id.gotoBaiduMap)
    private Button gotoBaiduMap;
    @ViewInject(R.id.gotoAmap)
    private Button gotoAmap;
    @ViewInject(R.id.gotoGoogleMap)
    private Button gotoGoogleMap;
    @ViewInject(R.id.cancel)
    private Button cancel;
    @ViewInject(R.id.gotowazemap)
    private Button gotowazemap;
    private HolderPositionDto positionDto;
    private View conentView;

    public NavigationDialog(Activity act, HolderPositionDto positionDto) {
        super(act);
        // Window features must be requested before content is set, which is why this comes ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.act = act;
        this.positionDto = positionDto;
        conentView = getLayoutInflater().inflate(R.layout.dialog_navigation, null);
        setContentView(conentView);
        Window window = getWindow();
        // A zero color is fully transparent, so only what the inflated layout draws is visible
        // behind the buttons.
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams wl = window.getAttributes();
        // Full width, height wrapping the buttons, docked at the bottom
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wl);
        // The buttons are looked up inside conentView, so this must follow the inflation above.
        initView();
    }

    private void initView() {
        // The fields are assigned by explicit lookups in the inflated view, each paired below with
        // this dialog as its click listener.
        gotoBaiduMap = (Button) conentView.findViewById(R.id.gotoBaiduMap);
        gotoAmap = (Button) conentView.findViewById(R.id.gotoAmap);
        gotoGoogleMap = (Button) conentView.findViewById(R.id.gotoGoogleMap);
        cancel = (Button) conentView.findViewById(R.id.cancel);
        gotowazemap = (Button) conentView.findViewById(R.id.gotowazemap);
        gotoAmap.setOnClickListener(this);
        gotoBaiduMap.setOnClickListener(this);
        gotoGoogleMap.setOnClickListener(this);
        cancel.setOnClickListener(this);
        gotowazemap.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Holds latitude at index 0 and longitude at index 1; the Baidu branch replaces the array
        // with the converted pair.
        double[] lat = new double[2];
        String wazelocation;
        // Spaces are stripped so the address can sit in a URL, for example "12 Main St" becomes
        // "12MainSt"; a missing address becomes an empty string.
        String address = StringUtil.isEmpty(positionDto.getAddress()) ? "" : positionDto.getAddress().replace(" ", "");
        switch (v.getId()) {
            case R.id.gotowazemap:
                lat[0] = positionDto.getLatitude();
                lat[1] = positionDto.getLongitude();
                // For latitude 22.5 and longitude 114.1 this yields "22.5,114.1", and the next
                // step turns it into "22.5,114.1(22.5,114.1)".
                wazelocation = lat[0] + "," + lat[1];
                if (!StringUtil.isEmpty(wazelocation)) {
                    wazelocation = wazelocation + "(" + wazelocation + ")";
                }
                String url = "https://waze.com/ul?ll=" + wazelocation + "&navigate=yes";
                Intent wazeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                act.startActivity(wazeIntent);
                break;
            case R.id.gotoBaiduMap:
                String coordinate = "bd09ll";
                // A location mode of "0" sends coord_type wgs84; any other mode keeps bd09ll.
                if (positionDto.getLocationMode().equals("0")) {
                    coordinate = "wgs84";
                }
                // The stored coordinates are converted with gcj2BD09, and the converted pair is
                // used by both the app URI and the web URL, latitude first.
                lat = CoordinateConvert.gcj2BD09(positionDto.getLatitude(), positionDto.getLongitude());

                if (isAppInstalled(act, BAIDU_PACKAGENAME)) {
                    Intent intent = new Intent();
                    intent.setData(Uri.parse("baidumap://map/direction?" + "origin=" + ""
                            + "&destination=" + lat[0] + "," + lat[1] + "&mode=driving&sy=0&index=0"
                            + "&target=1&coord_type=" + coordinate));
                    act.startActivity(intent);
                } else {
                    // The web fallback also carries the address as the destination name.
                    String mapURL = "http://api.map.baidu.com/direction?origin=&destination=latlng:" + lat[0] + "," + lat[1]
                            + "|name:" + address + "&output=html&mode=driving&src="
                            + act.getResources().getString(R.string.app_name) + "&coord_type=" + coordinate;
                    Intent intent = new Intent("android.intent.action.VIEW", android.net.Uri.parse(mapURL));
                    act.startActivity(intent);
                }
                break;
            case R.id.gotoAmap:
                String coordinate2 = "gaode";
                // A mode of "0" selects wgs84, otherwise "gaode"; only the web URL below carries
                // this value.
                if (positionDto.getLocationMode().equals("0")) {
                    coordinate2 = "wgs84";
                }
                lat[0] = positionDto.getLatitude();
                lat[1] = positionDto.getLongitude();
                // The app URI takes the unconverted coordinates as dlat and dlon.
                if (isAppInstalled(act, AMAP_PACKAGENAME)) {
                    Intent intent = new Intent();
                    intent.setData(Uri.parse("androidamap://route?sourceApplication="
                            + act.getResources().getString(R.string.app_name) +
                            "&dlat=" + lat[0] + "&dlon=" + lat[1] + "&dev=0&t=1"));
                    act.startActivity(intent);
                } else {
                    // The web URL lists longitude before latitude and then the address, for
                    // example "to=114.1,22.5,12MainSt".
                    String url2 = "http://uri.amap.com/navigation?from=&to=" + lat[1] + ","
                            + lat[0] + "," + address + "&mode=car&policy=1&src=" + act.getResources().getString(R.string.app_name)
                            + "&coordinate=" + coordinate2 + "&callnative=1";

                    Intent intent = new Intent("android.intent.action.VIEW", android.net.Uri.parse(url2));
                    act.startActivity(intent);
                }
                break;
            case R.id.gotoGoogleMap:
                lat[0] = positionDto.getLatitude();
                lat[1] = positionDto.getLongitude();
                // With an address the destination reads like "22.5,114.1(12MainSt)"; without one
                // it is only the coordinates.
                String daddr = lat[0] + "," + lat[1];
                if (!StringUtil.isEmpty(address)) {
                    daddr = daddr + "(" + address + ")";
                }
                Intent intent = new Intent(
                        android.content.Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?f=d&source=s_d"
                                + "&daddr=" + daddr));
                // When the Maps package is present, the intent is pinned to its activity;
                // otherwise the implicit view intent lets the system pick a handler for the http
                // URL.
                if (isAppInstalled(act, GOOGLE_PACKAGENAME)) {
                    intent.addFlags(0);
                    intent.setClassName("com.google.android.apps.maps",
                            "com.google.android.maps.MapsActivity");
                }
                act.startActivity(intent);
                break;
            case R.id.cancel:
                this.dismiss();
                break;
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed; the
     * exception is swallowed, packageInfo stays null and the result is false.
     */
    private boolean isAppInstalled(Context context, String packagename) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return packageInfo != null;
    }

}
