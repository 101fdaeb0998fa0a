/*
 * Shows the device's model, maker and OS build values read from android.os.Build, plus a release
 * name for the running SDK level. newInstance stores an is_detail flag that onCreate reads, and
 * onCreateView uses it to show either the plain or the detailed version view. onAttach must run
 * before onCreateView, since populateFields saves the chosen version name through the
 * ActivityHelper created there.
 */
package com.selletor.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selletor.utils.ActivityHelper;

import java.lang.reflect.Field;

import selletor.apkextractor.generator.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class OsInfoFragment extends Fragment {

    Context context;

    /**
     * Created in onAttach; populateFields stores the shown release name through it.
     */
    ActivityHelper preferences;

    TextView   manufacturerText;
    TextView   modelText;
    TextView   osCodeNameText;
    TextView   osIncrementalText;
    ImageView versionImage;
    TextView   osReleaseText;
    TextView   osSdkText;
    TextView   versionNameText;
    TextView   securityPatchText;
    TextView   buildIdText;
    TextView   osNameText;
    TextView   deviceText;
    /**
     * False unless the is_detail argument or saved state sets it.
     */
    boolean     detailMode;

    public OsInfoFragment() {
        // Required empty public constructor
    }

    /**
     * The flag travels in the arguments Bundle under is_detail, which onCreate reads back.
     */
    public static OsInfoFragment newInstance(boolean isDetail) {
        Bundle args = new Bundle();

        OsInfoFragment fragment = new OsInfoFragment();
        args.putBoolean("is_detail", isDetail);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs every view found and preferences created first; concatenating with "" turns each value
     * into text, so SDK_INT 28 shows as "28".
     */
    private void populateFields() {
        osNameText.setText("" + getAndroidVersionName());
        buildIdText.setText("" + Build.ID);
        osCodeNameText.setText("" + Build.VERSION.CODENAME);
        osIncrementalText.setText("" + Build.VERSION.INCREMENTAL);
        osReleaseText.setText("" + Build.VERSION.RELEASE);
        osSdkText.setText("" + Build.VERSION.SDK_INT);
        securityPatchText.setText("" + Build.VERSION.SECURITY_PATCH);
        modelText.setText(Build.MODEL);
        deviceText.setText(Build.DEVICE);
        manufacturerText.setText(Build.MANUFACTURER);



        // Maps SDK_INT to a release name, with several levels sharing one name: 24 and 25 both
        // give Nougat, and 5 to 7 give Eclair.
        if (Build.VERSION.SDK_INT == 1) {
            versionNameText.setText("Apple Pie");
        } else if (Build.VERSION.SDK_INT == 2) {
            versionNameText.setText("Banana Bread");
        } else if (Build.VERSION.SDK_INT == 3) {
            versionNameText.setText("Cup Cake");
        } else if (Build.VERSION.SDK_INT == 4) {
            versionNameText.setText("Donut");
        } else if (Build.VERSION.SDK_INT >= 5 && Build.VERSION.SDK_INT <= 7) {
            versionNameText.setText("Eclair");
        } else if (Build.VERSION.SDK_INT == 8) {
            versionNameText.setText("Froyo");
        } else if (Build.VERSION.SDK_INT == 9 || Build.VERSION.SDK_INT == 10) {
            versionNameText.setText("Ginger Bread");
        } else if (Build.VERSION.SDK_INT == 11 || Build.VERSION.SDK_INT == 12 || Build.VERSION.SDK_INT == 13) {
            versionNameText.setText("Honeycomb");
        } else if (Build.VERSION.SDK_INT == 14 || Build.VERSION.SDK_INT == 15) {
            versionNameText.setText("Ice Cream Sandwich");
        } else if (Build.VERSION.SDK_INT == 16 || Build.VERSION.SDK_INT == 17 || Build.VERSION.SDK_INT == 18) {
            versionNameText.setText("Jelly Bean");
        } else if (Build.VERSION.SDK_INT == 19 || Build.VERSION.SDK_INT == 20) {
            versionNameText.setText("KitKat");
        } else if (Build.VERSION.SDK_INT == 21 || Build.VERSION.SDK_INT == 22) {
            versionNameText.setText("Lollipop");
        } else if (Build.VERSION.SDK_INT == 23) {
            versionNameText.setText("Marshmallow");
        } else if (Build.VERSION.SDK_INT == 24 || Build.VERSION.SDK_INT == 25) {
            versionNameText.setText("Nougat");
        } else if (Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27) {
            versionNameText.setText("Oreo");
        } else if (Build.VERSION.SDK_INT == 28) {
            versionNameText.setText("Android Pie");
        } else {
            // Unknown release: keep the current text and skip the image
            preferences.saveVersionName(versionNameText.getText().toString().trim());
            // The saved name is whatever text the layout already held, trimmed.
            return;
        }
        // Reached only for levels 1 to 28, the ones mapped above.
        versionImage.setImageResource(R.mipmap.ic_launcher);
        preferences.saveVersionName(versionNameText.getText().toString().trim());
    }

    /**
     * Starts from "Android : " plus the release string, then scans every public field of
     * Build.VERSION_CODES; each field whose int value equals SDK_INT replaces the whole text with
     * that field's name, so with several matches the last one in getFields order wins. With no
     * match, the release text stays.
     */
    private String getAndroidVersionName() {
        StringBuilder builder = new StringBuilder();
        builder.append("Android : ").append(Build.VERSION.RELEASE);

        Field[] fields = Build.VERSION_CODES.class.getFields();
        for (Field field : fields) {
            String fieldName = field.getName();
            int fieldValue = -1;

            try {
                // The fields are static, so the object argument is ignored; a field that cannot be
                // read as an int throws, stays at -1 and so can never match a real SDK level.
                fieldValue = field.getInt(new Object());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            // For example, on SDK level 28 the field P holds 28, so the result becomes "P".
            if (fieldValue == Build.VERSION.SDK_INT) {
                // A matching code name replaces the release text
                builder = new StringBuilder();
                builder.append(fieldName);
            }
        }
        return builder.toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_os, null);


        modelText = view.findViewById(R.id.tvModel);
        deviceText = view.findViewById(R.id.tvDevice);
        manufacturerText = view.findViewById(R.id.tvManufecturer);
        osNameText = view.findViewById(R.id.tvOs);

        osCodeNameText = view.findViewById(R.id.tvOsCodeName);
        osReleaseText = view.findViewById(R.id.tvOsRelease);
        osSdkText = view.findViewById(R.id.tvOsSdkVersion);
        securityPatchText = view.findViewById(R.id.tvOsSecurityPatch);
        buildIdText = view.findViewById(R.id.tvOsVersion);
        osIncrementalText = view.findViewById(R.id.tvOsIncremental);
        versionNameText = view.findViewById(R.id.tvVersion);
        versionImage = view.findViewById(R.id.ivVersion);
        // populateFields runs only after every view is found, since it writes to all of them.
        populateFields();
        View viewVersion = view.findViewById(R.id.viewVersion);
        View viewVersionDetail = view.findViewById(R.id.viewVersionDetail);
        // Detail mode hides viewVersion and shows viewVersionDetail; otherwise the reverse.
        if(detailMode) {
            viewVersion.setVisibility(View.GONE);
            viewVersionDetail.setVisibility(View.VISIBLE);


        } else {
            viewVersion.setVisibility(View.VISIBLE);
            viewVersionDetail.setVisibility(View.GONE);

        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context=context;

        // Created here so it exists before onCreateView calls populateFields.
        preferences = new ActivityHelper(context);

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The argument sets detailMode first; a saved bundle overrides it, and a missing key there
        // keeps the argument's value.
        if(getArguments() != null) {
            detailMode = getArguments().getBoolean("is_detail", false);
        }
        if(savedInstanceState != null) {
            detailMode = savedInstanceState.getBoolean("is_detail", detailMode);
        }
    }


}
