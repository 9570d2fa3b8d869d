package com.calretro.busquerysystemtou;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemtou.adaptor.AdaptorIntroduction;
import com.calretro.busquerysystemtou.recentinfo.NextServer;
import com.calretro.busquerysystemtou.recentinfo.RecentQuery;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

public class IntroductionActivity extends Activity {
    Context mContext;
    String mDMResponse;
    String mCopyRight;
    String mLanguage;
    ListView lvDetailInfo;
    /**
     * Read once in onCreate; it is listed only in intro mode, when no response text was passed.
     */
    ArrayList<String> recentQuery;
    ArrayList<Integer> recentQueryIndex;
    /**
     * Counts consecutive taps on position 0; a tap on any other row resets it.
     */
    int mClickIntroCount;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduction);
        getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
        getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        mContext = this;

        lvDetailInfo = (ListView)findViewById(R.id.lvIntroductionDetailInfo);

        Intent i = getIntent();

        mDMResponse = i.getStringExtra("DMResponse");
        mCopyRight = i.getStringExtra("CopyRightD");
        mLanguage = i.getStringExtra("Language");
        // Used when the caller passes no language.
        if(mLanguage == null)
            mLanguage = "Zh_tw";
        mClickIntroCount = 0;

        recentQuery = RecentQuery.readRecentQuery();

        showIntroduction();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent();
            // Result code 0 is Activity.RESULT_CANCELED, so the caller receives no query.
            setResult(0, intent);
            finish();// back button
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        Intent intent = new Intent();
        setResult(0, intent);
    }

    //讀檔案
    public ArrayList<String> readFile(InputStream ins){
        ArrayList<String> opts = new ArrayList<>();

        try{
            BufferedReader br = new BufferedReader(new InputStreamReader(ins));
            String line;
            while((line=br.readLine())!=null){
                if(!line.isEmpty())
                    opts.add(line);
            }
            br.close();
            ins.close();
        }
        catch (IOException ex){

        }
        return opts;
    }


    public void showIntroduction(){

        getActionBar().setTitle(getResources().getString(R.string.app_name));
        final ArrayList<String> dataList = new ArrayList<>();
        recentQueryIndex = new ArrayList<>();

        if(mCopyRight != null){
            try {
                // getIdentifier returns 0 for an unknown name, which makes openRawResource throw.
                // The catch then skips all the info rows below.
                ArrayList<String> copyRightData = readFile(getResources().openRawResource(getResources().getIdentifier(mCopyRight, "raw", getPackageName())));

                if (copyRightData != null)
                    dataList.addAll(copyRightData);

                ArrayList<String> DBInfo = Config.getDBInfo();
                if (DBInfo != null && DBInfo.size() > 0) {
                    if (mLanguage.toLowerCase().contains("en"))
                        dataList.add("RouteInfo:");
                    else
                        dataList.add("路線資料:");
                    dataList.addAll(DBInfo);
                }

                dataList.add("連線伺服器主機:"+ NextServer.read());

                if (Config.configString != null && !Config.configString.isEmpty())
                    dataList.add("設定:" + Config.configString);
            }catch (Exception e){

            }
        }
        else {

            String[] data = FileUtil.readLine(Config.introFile);

            if (mDMResponse != null) {
                dataList.add(Translation.translation(mDMResponse));
                dataList.add("");
            }


            // The comparison is case-sensitive, so only exactly "En" hides this section. A passed
            // response also hides it, which keeps the header at position 0.
            if (!mLanguage.equals("En") && mDMResponse == null && recentQuery.size() > 0) {
                dataList.add("[H]最近常用查詢句(可直接點選):");
                for (int i = 0; i < recentQuery.size(); i++) {
                    dataList.add("[R]" + recentQuery.get(i));
                }

                // Here dataList starts empty, so this marks the query rows: 3 recent queries give
                // positions 1, 2 and 3. The blank row added next is not marked.
                for (int i = 1; i < dataList.size(); i++) {
                    recentQueryIndex.add(i);
                }

                dataList.add("");
            }


            // Intro-file lines come after the queries and are not clickable.
            if (!mLanguage.equals("En") && data != null) {
                dataList.addAll(Arrays.asList(data));

            }
        }

        AdaptorIntroduction Adaptor = new AdaptorIntroduction(this,dataList);
        lvDetailInfo.setAdapter(Adaptor);
        lvDetailInfo.setOnItemClickListener(lvclickRecentQuery);
        lvDetailInfo.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lvDetailInfo.setItemsCanFocus(true);
    }

    AdapterView.OnItemClickListener lvclickRecentQuery = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if(position == 0) {
                mClickIntroCount++;
                // Fires on exactly the seventh consecutive tap. Later taps do nothing more until
                // another row resets the count.
                if(mClickIntroCount == 7){
                    int count = Toast.LENGTH_SHORT;
                    Config.SHOWADS = false;
                    Toast toast = ToastCompat
                            .makeText(mContext, Translation.translation("BINGO!"), count);
                    toast.show();
                }

            }else{
                mClickIntroCount = 0;
            }

            // The returned text is read back from the row's view as the adapter rendered it.
            if(recentQueryIndex.contains(position)){
                TextView tvQuery = (TextView)view.findViewById(R.id.tvAdaptorIntroductionMainText);
                String query = tvQuery.getText().toString();
                Intent intent = new Intent();
                intent.putExtra("query",query);
                setResult(RESULT_OK,intent);
                finish();
            }

        }
    };

}
