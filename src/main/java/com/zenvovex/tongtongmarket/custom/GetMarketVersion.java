/*
 * Checks whether the app's store listing shows a newer version than the one installed and, if so,
 * asks the user to update. doInBackground downloads the listing with Jsoup and cuts a version
 * string out of the first script tag containing the marker personal_policy. onPostExecute, which
 * receives a String result, finds the installed versionName and compares the major numbers, then
 * the minor numbers. A network error, a missing marker, an unfound package or a non-numeric major
 * number each ends with no dialog. The Context must be an Activity, because the update button
 * casts it in order to finish it.
 */
package com.zenvovex.tongtongmarket.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.zenvovex.tongtongmarket.interfaces.ThreadTask;

import java.io.IOException;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GetMarketVersion extends ThreadTask<Void, String> {
    private final Context m_context;
    private final AlertDialog.Builder m_dialog;

    public GetMarketVersion(Context context){
        m_context = context;
        m_dialog = new AlertDialog.Builder(context);
    }

    @Override
    protected String doInBackground(Void unused) {
        try {
            // Stays empty when no script holds the marker, and onPostExecute treats an empty
            // result as nothing to compare.
            String strVersion = "";

            Document document = Jsoup.connect("https://play.google.com/store/apps/details?id=com.zenvovex.tongtongmarket").get();
            Elements scripts = document.select("script");

            for(Element item : scripts){
                if(item.toString().contains("personal_policy")){
                    String[] array = item.toString().split("personal_policy");
                    // Takes the text after the first marker, then the part after the next [[[" and
                    // before the following "]]; a tail such as ,[[["1.4"]] yields 1.4.
                    strVersion = array[1].split("\\[\\[\\[\"")[1].split("\"\\]\\]")[0].trim();
                    break;
                }
            }

            return strVersion;
        } catch (IOException e) {
            e.printStackTrace();

            // Returns null on a network failure, and onPostExecute then returns before showing
            // anything.
            return null;
        }
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onPostExecute(String result) {
        List<PackageInfo> packages = m_context.getPackageManager().getInstalledPackages(0);
        PackageInfo pInfo = null;

        for(PackageInfo packageInfo : packages){
            if(packageInfo.applicationInfo.packageName.equals(m_context.getPackageName())){
                pInfo = packageInfo;
                break;
            }
        }

        if(pInfo == null){
            return;
        }

        if(result == null){
            return;
        }

        if(result.equals("")){
            return;
        }

        // Splits both versions on dots, so 1.4.2 becomes [1, 4, 2]; only the first two parts take
        // part in the comparison.
        String[] strLocalVersion = pInfo.versionName.split("\\.");
        String[] strMarketVersion = result.split("\\.");

        // 주 버전이 숫자가 아니면 비교하지 않음
        try{
            Integer.parseInt(strLocalVersion[0].trim());
            Integer.parseInt(strMarketVersion[0].trim());
        } catch (Exception e){
            return;
        }

        // For example, market 2.0 against installed 1.9 gives 2 > 1, so the prompt shows without
        // looking at the minor numbers. The dialog can't be cancelled and has only the update
        // button, which opens the store listing and finishes the Activity.
        if(Integer.parseInt(strMarketVersion[0]) > Integer.parseInt(strLocalVersion[0])) {
            m_dialog.setMessage("새로운 버전이 출시되었습니다.\n최신버전으로 업데이트 해주세요.")
                    .setCancelable(false)
                    .setPositiveButton("업데이트", (dialog, i) -> {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.zenvovex.tongtongmarket"));
                        m_context.startActivity(intent);
                        ((Activity)m_context).finish();
                    });

            AlertDialog alert = m_dialog.create();
            alert.setTitle("안내");
            alert.show();
        } else if(Integer.parseInt(strMarketVersion[0]) == Integer.parseInt(strLocalVersion[0]) // 주 버전이 같고 부 버전이 있을 때만 부 버전을 비교
                && strMarketVersion.length > 1
                && Integer.parseInt(strMarketVersion[1]) > Integer.parseInt(strLocalVersion[1])){
            // Reached when the majors match and the market version has a minor part: market 1.5
            // against installed 1.4 gives 5 > 4, so the same prompt shows. A market version of
            // plain 1 has no minor part and shows nothing.
            m_dialog.setMessage("새로운 버전이 출시되었습니다.\n최신버전으로 업데이트 해주세요.")
                    .setCancelable(false)
                    .setPositiveButton("업데이트", (dialog, i) -> {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.zenvovex.tongtongmarket"));
                        m_context.startActivity(intent);
                        ((Activity)m_context).finish();
                    });

            AlertDialog alert = m_dialog.create();
            alert.setTitle("안내");
            alert.show();
        }
    }
}
