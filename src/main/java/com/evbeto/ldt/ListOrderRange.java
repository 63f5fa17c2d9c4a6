/*
 * Shows a pageable list of listings fetched from a server, in one of three modes chosen by
 * fix_sure: 119 for pinned listings inside a bounding box, 120 for all listings in that box, and
 * 121 for a text search. onCreateView picks the mode, sends the first request at offset 0 and sets
 * a pull-to-refresh listener. Each request runs on a new thread, trims the HTML-wrapped reply down
 * to its JSON and posts a result code to handler. On its looper, handler builds Keywords rows,
 * appends them to keywords_list, refreshes the adapter and turns the footer into a load-more
 * button that asks for the next offset. Dial and navigate taps on a row reach mHandle through the
 * adapter.
 */
package com.evbeto.ldt;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evbeto.ldt.RefreshableView.PullToRefreshListener;
import com.evbeto.ldt.net.MyselfUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one list screen's state: the rows shown, three separate page offsets and the last reply of
 * each request kind. Every mode appends to the same keywords_list, so rows from later pages pile
 * up after earlier ones, and nothing in this class clears the list.
 */
public class ListOrderRange extends Fragment{
    private ListView listView;
    /**
     * Backing list of keywordsAdapter. Rows are appended on handler's looper, and
     * notifyDataSetChanged follows each batch. The list view has no header, so a row's list index
     * equals its position in the ListView.
     */
    private List<Keywords> keywords_list=new ArrayList<Keywords>();
    /**
     * Scratch slots for one reply: row i of a reply is built into slot i and then appended to
     * keywords_list, so each reply overwrites the slots the previous one used. The array has 20
     * slots.
     */
    private Keywords[] keywords_sigle=new Keywords[20];
    /**
     * The host activity, set in onCreate. Toasts, dialogs and intents all use it.
     */
    private Context context;
    /**
     * The same host object, typed so launchNavigator can be called on it.
     */
    private ListOrderActivity listorder;
    /**
     * Each fragment's own adapter, made in its onCreate.
     */
    public KeywordsAdapter keywordsAdapter;
    /**
     * Footer text. loadmore sets the load-more text and a click listener on it, and the
     * SELECT_FAIL, FIX_FAIL and SEARCH_FAIL cases switch it to the no-data text.
     */
    private TextView bottomtip;//加载更多

    /**
     * Result codes that the worker threads post to handler: 777 for a non-200 reply, 1 and 2 for
     * the nearby request, 3 and 4 for pinned, 8 and 9 for search, and 5 to 7 for failures. The
     * values must stay distinct from each other inside handler's switch.
     */
    private final int SERERR=777;//服务器返回非200时
    final static int SEARCH_SUCCESS=8;//查询到数据
    final static int SEARCH_FAIL=9;//查询不到数据

    /** 查询附近东西成功后，显示所有信息 */
    private static final int SELECT_SUCCESS = 1 ;
    /** 查询附近东西失败后，显示错误信息 */
    private static final int SELECT_FAIL = 2;
    /**post提交到服务器端后，服务器端执行代码后返回值*/
    String postParams_ldt;
    String fix_postParams_ldt;
    String search_postParams_ldt;//搜索时返回的值

    /**
     * Offset sent as fromnum in nearby mode. It starts at 0, and each refresh or load-more tap
     * adds 6 to it, giving 0, 6, 12 and so on. The pinned and search modes keep their own
     * counters, so paging one mode never shifts another.
     */
    private int fromnum=0;
    private int fix_fromnum=0;//置顶请求中返回第几个单数
    private int search_fromnum=0;//请求第几个单数开始的信息
    final static int FIX_SUCCESS=3;
    final static int FIX_FAIL=4;
    /**
     * GETDATA_EXCEPTION is posted for a JSONException, CONNECT_EXCEPTION for an IOException and
     * CODE_EXCEPTION for an UnsupportedEncodingException thrown in a worker thread.
     */
    final static int GETDATA_EXCEPTION=5;
    final static int CONNECT_EXCEPTION=6;
    final static int CODE_EXCEPTION=7;

    String path=LocationActivity.path;

    /**
     * 经纬度
     */
    public double latitude=ListOrderActivity.latitude;
    /**
     * The coordinates, fix_sure and searchcontext are copied from ListOrderActivity's statics when
     * the fragment object is built. A later change to those statics does not reach a fragment that
     * already exists.
     */
    public double longtitude=ListOrderActivity.longtitude;
    /**
     * 119, 120 or 121 selects pinned, nearby or search mode in onCreateView and in loadmore. With
     * any other value no request is sent, and the first refresh listener, which pages the nearby
     * mode, stays set.
     */
    public int fix_sure=ListOrderActivity.fix_sure;//标志位，表明是否请求置顶信息并显示
    public String searchcontext=ListOrderActivity.searchcontext;//在搜索栏中填写的搜索内容
    /** 获取到的最大经纬度 */
    double[] minmaxloglat;

    /**
     * Pull-to-refresh container around the list. Which listener it holds depends on fix_sure, set
     * in onCreateView.
     */
    RefreshableView refreshableView;

    private Handler mHandle = new Handler() {

        // Handles row actions for the adapter it is passed to: CLICK_BUTTON_TEL asks to dial and
        // CLICK_BUTTON_GO to navigate. The sender must put the row's Keywords under "keywords".
        // These codes are separate from those of handler below, so they may overlap.
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();// 获取包裹
            // Null if the sender left out "keywords". Only the two handled cases read it.
            final Keywords data = (Keywords) bundle.getSerializable("keywords");// 获取包裹内的数据
            switch (msg.what) {

            //启动导航
            case KeywordsAdapter.CLICK_BUTTON_GO:
                // Routes from MainActivity's static position, not from this fragment's copied
                // latitude and longtitude, to the coordinates of the tapped row.
                listorder.launchNavigator(MainActivity.latitude,
                        MainActivity.longtitude,
                        data.getLatitude(),
                        data.getLongitude());
                break;


                /**
                 * 拨打电话
                 */
            case KeywordsAdapter.CLICK_BUTTON_TEL:
                // The row's username is the number that gets dialled. It is final so the dialog's
                // listener can capture it.
                final String tel_num=data.getUsername();
                AlertDialog.Builder tishi = new AlertDialog.Builder(
                        context);
                tishi.setTitle("拨打电话");
                tishi.setMessage("您要拨打电话给：" + tel_num + " 吗？");
                tishi.setCancelable(true);
                tishi.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {

                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                // ACTION_DIAL only opens the dialer with the number filled in. The
                                // user still places the call, so no call permission is involved.
                                Intent intent = new Intent(
                                        Intent.ACTION_DIAL,
                                        Uri.parse("tel://"
                                                + tel_num));
                                startActivity(intent);
                            }
                        });
                tishi.setNegativeButton("否",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        });
                // A dialog shown on a finishing or detached activity fails with a window token
                // error, so the prompt is skipped in that case.
                if (getActivity() != null && !getActivity().isFinishing()) {

                    tishi.show();
                }
                break;

            default:
                break;
            }
        }
    };




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs after the fragment is attached, so getActivity is set here. The cast below
        // needs the host to be a ListOrderActivity and throws ClassCastException otherwise.
        context=getActivity();
        listorder=(ListOrderActivity)getActivity();

        /**
         * 根据当前经纬度获取边界范围并传递参数
         */
        minmaxloglat=MyselfUtils.getRange(longtitude,latitude,LocationActivity.meter_limit);

        // Made once per fragment instance, so a later onCreateView call reuses it and its rows.
        // mHandle is handed in here to receive the row button messages. The bounding box computed
        // just above is read as [minlong, maxlong, minlat, maxlat] by every range request.
        keywordsAdapter = new KeywordsAdapter(context, R.layout.keywords_item, keywords_list,mHandle);

        MyselfUtils.progressInit(context);

    }


    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_list_good, container, false);

        // Inflated without a parent because addFooterView attaches it. The InflateParams lint
        // suppression covers this call.
        View listfooter=inflater.inflate(R.layout.listfooter, null);
        bottomtip=(TextView)listfooter.findViewById(R.id.bottomtip);

        //refreshablew上拉下拉控件
        refreshableView=(RefreshableView)view.findViewById(R.id.refreshable_view);
        // Default listener, which pages the nearby (120) mode. Cases 119 and 121 below call
        // setOnRefreshListener again with a listener for their own mode.
        refreshableView.setOnRefreshListener(new PullToRefreshListener() {
            @Override
            public void onRefresh() {
                try {
                    // Pauses 3000 ms, then adds 6 to the offset and asks for that page; for
                    // example fromnum 0 becomes 6. The reply is appended below the current rows
                    // rather than replacing them.
                    Thread.sleep(3000);
                    fromnum=fromnum+6;
                    Map<String, String> params = new HashMap<String, String>();
                    // The box indices map to keys as 0 minlong, 1 maxlong, 2 minlat and 3 maxlat,
                    // the same in every range request.
                    params.put("minlong", String.valueOf(minmaxloglat[0]));
                    params.put("maxlong", String.valueOf(minmaxloglat[1]));
                    params.put("minlat", String.valueOf(minmaxloglat[2]));
                    params.put("maxlat",String.valueOf(minmaxloglat[3]));
                    params.put("fromnum", String.valueOf(fromnum));
                    params.put("loc_latitude",String.valueOf(latitude));
                    params.put("loc_longitude", String.valueOf(longtitude));
                    sendRequest(params);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Runs as soon as sendRequest has started its thread, or after an interrupt, so
                // the refresh ends before the reply arrives. The reply is handled later in
                // handler.
                refreshableView.finishRefreshing();
            }
        },0);


        listView=(ListView)view.findViewById(R.id.keywords_list);
        // Added before setAdapter, which older Android versions require for footer views. Not
        // selectable, so a tap on it is not taken for a listing.
        listView.addFooterView(listfooter, null, false);

        listView.setAdapter(keywordsAdapter);
        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?>arg0, View arg1, int arg2,
                                    long arg3) {
                // arg2 is the list position, which is the index into keywords_list because there
                // is no header. The row is passed to the detail screen as a Serializable under
                // "keyword_item".
                Keywords keyword_item=keywords_list.get(arg2);
                Intent intent = new Intent(context, KeywordsDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("keyword_item", keyword_item);
                intent.putExtras(bundle);
                startActivity(intent);

            }
        });

        // Sends the first page for the chosen mode, at offset 0 at this point. For 119 and 121 it
        // also sets a refresh listener that pages that mode's own counter.
        switch (fix_sure) {
            case 119:
                fix_initOverlay();
                refreshableView.setOnRefreshListener(new PullToRefreshListener() {
                    @Override
                    public void onRefresh() {
                        try {
                            Thread.sleep(3000);
                            fix_fromnum=fix_fromnum+6;
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("minlong", String.valueOf(minmaxloglat[0]));
                            params.put("maxlong", String.valueOf(minmaxloglat[1]));
                            params.put("minlat", String.valueOf(minmaxloglat[2]));
                            params.put("maxlat",String.valueOf(minmaxloglat[3]));
                            params.put("fix_fromnum", String.valueOf(fix_fromnum));
                            // Pinned mode sends MainActivity's static position as loc_latitude and
                            // loc_longitude and its offset under the key fix_fromnum. Nearby and
                            // search send this fragment's copied coordinates instead.
                            params.put("loc_latitude",String.valueOf(MainActivity.latitude));
                            params.put("loc_longitude", String.valueOf(MainActivity.longtitude));
                            fix_sendRequest(params);

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        refreshableView.finishRefreshing();
                    }
                },0);
                break;
            case 120:

                Log.i("应该显示", "120");
                initOverlay();
                break;
            case 121:
                search_initOverlay();
                refreshableView.setOnRefreshListener(new PullToRefreshListener() {
                    @Override
                    public void onRefresh() {
                        try {
                            Thread.sleep(3000);
                            Map<String, String> params = new HashMap<String, String>();
                            search_fromnum=search_fromnum+6;
                            // Search sends no bounding box: only the text, the offset and the
                            // position, under mylatitude and mylongtitude.
                            params.put("searchcontext",searchcontext);
                            params.put("fromnum",String.valueOf(search_fromnum));
                            params.put("mylatitude",String.valueOf(latitude));
                            params.put("mylongtitude",String.valueOf(longtitude));
                            search_sendRequest(params);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        refreshableView.finishRefreshing();
                    }
                },0);
                break;
        }

        return view;
    }


    /**
     * 根据搜索内容，获取商品组
     */
    @SuppressLint("NewApi")
    private void search_sendRequest(final Map<String, String> params) {

        //开启线程来发起网络请求
        new Thread(new Runnable() {
            // Each request gets its own thread. Nothing waits for it, and its result reaches the
            // UI only as a message posted to handler.
            @Override
            public void run() {
                try {
                    // getResponseCode performs the request if it has not run yet. Any I/O failure
                    // in httpInit or in that call lands in the IOException branch.
                    HttpURLConnection conn=MyselfUtils.httpInit(params,LocationActivity.search_range);
                    //判断是否向服务器提交成功了
                    if(conn.getResponseCode()==HttpURLConnection.HTTP_OK){
                        //有返回值的
                        InputStream inptStream=conn.getInputStream();

                        //处理服务器返回的响应数据
                        search_postParams_ldt=MyselfUtils.dealResponseResult(inptStream);
                        Log.i("截取前的返回值", search_postParams_ldt+"<br/>");
                        //截取出json格式的返回数据
                        try {
                            // Keeps the text from {"state" up to, but not including, </body>. For
                            // example, <body>{"state":"search success",...}</body> becomes
                            // {"state":"search success",...}.
                            search_postParams_ldt=search_postParams_ldt.substring(search_postParams_ldt.indexOf("{\"state\""), search_postParams_ldt.indexOf("</body>"));
                        } catch (IndexOutOfBoundsException e) {
                            // If either marker is missing, indexOf returns -1, or the markers come
                            // in the wrong order, and substring throws. The reply is then parsed
                            // untrimmed, and a reply that is not JSON ends in GETDATA_EXCEPTION.
                            e.printStackTrace();
                            Log.i("json字符串越界异常", "服务器端执行代码后出现越界异常");
                        }
                        Log.i("json数据",search_postParams_ldt);
                        //获取json数据


                        JSONObject jsonObject=new JSONObject(search_postParams_ldt);
                        // A missing searchkeywords key throws JSONException here as well. An empty
                        // array posts SEARCH_FAIL, which handler shows as the end of the results.
                        JSONArray keywordsnear=jsonObject.getJSONArray("searchkeywords");
                        Log.i("获取的json数据是", String.valueOf(keywordsnear));

                        // Only the trimmed string travels to handler through msg.obj. The objects
                        // parsed here are thrown away and parsed again there.
                        if(keywordsnear.length()>0){//说明获取的数据不为空
                            Message msg=Message.obtain();
                            msg.what=SEARCH_SUCCESS;
                            msg.obj=search_postParams_ldt;
                            handler.sendMessage(msg);
                        }else{//向服务器端进行了请求，并成功，但数据为空
                            Message msg=Message.obtain();
                            msg.what=SEARCH_FAIL;
                            handler.sendMessage(msg);
                        }
                        Log.i("定位结束", "百度定位结束");
                    }else{
                        Log.i("定位结束", "百度定位结束");
                        Message msg=Message.obtain();
                        msg.what=SERERR;
                        handler.sendMessage(msg);
                    }
                } catch (UnsupportedEncodingException e) {

                    // UnsupportedEncodingException is a subclass of IOException, so this catch
                    // must come before the IOException one. Otherwise Java rejects the order, and
                    // encoding errors could not map to CODE_EXCEPTION.
                    e.printStackTrace();
                    Log.i("提交不成功", "有一场 ");
                    //封装数据
                    Message msg=Message.obtain();
                    msg.what=CODE_EXCEPTION;
                    handler.sendMessage(msg);

                } catch (IOException e) {

                    e.printStackTrace();
                    Log.i("提交不成功", "有三场 ");
                    //封装数据

                    Message msg=Message.obtain();
                    msg.what=CONNECT_EXCEPTION;
                    handler.sendMessage(msg);
                } catch (JSONException e) {

                    e.printStackTrace();
                    Log.i("json问题", "json对象问题");
                    //封装数据
                    Message msg=Message.obtain();
                    msg.what=GETDATA_EXCEPTION;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * 根据经纬度范围，获取附近的商品组
     */
    private void sendRequest(final Map<String, String> params) {

        //开启线程来发起网络请求
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Same flow as search_sendRequest, but with the range path and the
                    // keywordsnear array. It posts SELECT_SUCCESS, SELECT_FAIL, SERERR or one of
                    // the failure codes.
                    HttpURLConnection conn=MyselfUtils.httpInit(params,LocationActivity.rang_path);
                    //判断是否向服务器提交成功了
                    if(conn.getResponseCode()==HttpURLConnection.HTTP_OK){
                        //有返回值的
                        InputStream inptStream=conn.getInputStream();

                        //处理服务器返回的响应数据
                        postParams_ldt=MyselfUtils.dealResponseResult(inptStream);
                        Log.i("截取前的返回值", postParams_ldt+"<br/>");
                        //截取出json格式的返回数据
                        try {
                            postParams_ldt=postParams_ldt.substring(postParams_ldt.indexOf("{\"state\""), postParams_ldt.indexOf("</body>"));
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                            Log.i("json字符串越界异常", "服务器端执行代码后出现越界异常");
                        }
                        Log.i("json数据",postParams_ldt);
                        //获取json数据
                        JSONObject jsonObject=new JSONObject(postParams_ldt);
                        JSONArray keywordsnear=jsonObject.getJSONArray("keywordsnear");
                        Log.i("获取的json数据是", String.valueOf(keywordsnear));

                        if(keywordsnear.length()>0){//说明获取的数据不为空
                            Message msg=Message.obtain();
                            msg.what=SELECT_SUCCESS;
                            msg.obj=postParams_ldt;
                            handler.sendMessage(msg);
                        }else{//向服务器端进行了请求，并成功，但数据为空
                            Message msg=Message.obtain();
                            msg.what=SELECT_FAIL;
                            handler.sendMessage(msg);
                        }
                        Log.i("定位结束", "百度定位结束");
                    }else{
                        Log.i("定位结束", "百度定位结束");
                        Message msg=Message.obtain();
                        msg.what=SERERR;
                        handler.sendMessage(msg);
                    }
                } catch (UnsupportedEncodingException e) {

                    e.printStackTrace();
                    Log.i("提交不成功", "有一场 ");
                    //封装数据
                    Message msg=Message.obtain();
                    msg.what=CODE_EXCEPTION;
                    handler.sendMessage(msg);

                } catch (IOException e) {

                    e.printStackTrace();
                    Log.i("提交不成功", "有三场 ");
                    //封装数据
                    Message msg=Message.obtain();
                    msg.what=CONNECT_EXCEPTION;
                    handler.sendMessage(msg);
                } catch (JSONException e) {

                    e.printStackTrace();
                    Log.i("json问题", "json对象问题");
                    //封装数据
                    Message msg=Message.obtain();
                    msg.what=GETDATA_EXCEPTION;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * 根据经纬度范围，获取附近有置顶的商品组
     */
    private void fix_sendRequest(final Map<String, String> params) {

        //开启线程来发起网络请求
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Same flow again, with the pinned range path and the keywordsfixnear array.
                    // The outcomes map to FIX_SUCCESS, FIX_FAIL, SERERR or a failure code.
                    HttpURLConnection conn=MyselfUtils.httpInit(params,LocationActivity.rang_fix_path);
                    //判断是否向服务器提交成功了
                    if(conn.getResponseCode()==HttpURLConnection.HTTP_OK){
                        //有返回值的
                        InputStream inptStream=conn.getInputStream();

                        //处理服务器返回的响应数据
                        fix_postParams_ldt=MyselfUtils.dealResponseResult(inptStream);
                        Log.i("截取前的返回值", fix_postParams_ldt+"<br/>");
                        //截取出json格式的返回数据
                        try {
                            fix_postParams_ldt=fix_postParams_ldt.substring(fix_postParams_ldt.indexOf("{\"state\""), fix_postParams_ldt.indexOf("</body>"));
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                            Log.i("json字符串越界异常", "服务器端执行代码后出现越界异常");
                        }
                        Log.i("json数据",fix_postParams_ldt);
                        //获取json数据
                        JSONObject jsonObject=new JSONObject(fix_postParams_ldt);
                        JSONArray keywordsnear=jsonObject.getJSONArray("keywordsfixnear");
                        Log.i("获取的json数据是", String.valueOf(keywordsnear));

                        if(keywordsnear.length()>0){//说明获取的数据不为空
                            Message msg=Message.obtain();
                            msg.what=FIX_SUCCESS;
                            msg.obj=fix_postParams_ldt;
                            handler.sendMessage(msg);
                        }else{//向服务器端进行了请求，并成功，但数据为空
                            Message msg=Message.obtain();
                            msg.what=FIX_FAIL;
                            handler.sendMessage(msg);
                        }
                        Log.i("定位结束", "百度定位结束");
                    }else{
                        Log.i("定位结束", "百度定位结束");
                        Message msg=Message.obtain();
                        msg.what=SERERR;
                        handler.sendMessage(msg);
                    }
                } catch (UnsupportedEncodingException e) {

                    e.printStackTrace();
                    Log.i("提交不成功", "有一场 ");
                    //封装数据
                    Message msg=Message.obtain();
                    msg.what=CODE_EXCEPTION;
                    handler.sendMessage(msg);

                } catch (IOException e) {

                    e.printStackTrace();
                    Log.i("提交不成功", "有三场 ");
                    //封装数据
                    Message msg=Message.obtain();
                    msg.what=CONNECT_EXCEPTION;
                    handler.sendMessage(msg);
                } catch (JSONException e) {

                    e.printStackTrace();
                    Log.i("json问题", "json对象问题");
                    //封装数据
                    Message msg=Message.obtain();
                    msg.what=GETDATA_EXCEPTION;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }



    /**
     * Receives the workers' result codes and does all UI work for them. A no-argument Handler runs
     * handleMessage on the looper of the thread that built it, so this relies on the fragment
     * being constructed on the main thread.
     */
    private Handler handler = new Handler() {

        @SuppressWarnings("deprecation")
        @Override
        public void handleMessage(Message msg) {
            // Every incoming code, handled or not, first sends code 1 to MyselfUtils.apphandler.
            MyselfUtils.apphandler.sendEmptyMessage(1);
            switch (msg.what) {

                case SELECT_SUCCESS:
                    Log.i("这里执行了吗？", "执行了吧");
                    // The reply is taken from msg.obj, which overwrites the field the worker
                    // thread wrote.
                    postParams_ldt = (String) msg.obj;



                    /**
                     * 一、对返回信息进行判断：
                     */
                    if (postParams_ldt==null) {//返回值为空
                        Log.i("postParams_ldt是：", "postParams_ldt是空值");
                        Toast.makeText(context,
                                "未成功获取对象，请联系工作人员检查服务器," +
                                        "谢谢！"
                                , Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Only a substring test: any reply containing "success" passes, and the full
                    // parse below then decides whether rows come out of it.
                    if(!postParams_ldt.contains("success")){
                        //成功返回值中含有success
                        Log.i("postParams_ldt是：",
                                "postParams_ldt不是空值，但也未获取数据成功");
                        Toast.makeText(context,
                                "获取数据出错,请联系工作人员，谢谢！"
                                , Toast.LENGTH_SHORT).show();
                        return;
                    }


                    /**
                     * 二、获取json数据
                     */
                    JSONObject jsonObject=null;
                    int j_num;
                    try {
                        //获取json格式数据
                        jsonObject=new JSONObject(postParams_ldt);
                        //解析数组
                        JSONArray keywordsnear=jsonObject.getJSONArray("keywordsnear");
                        //遍历获取的数组
                        j_num=keywordsnear.length();
                        if(j_num==0){
                            Toast.makeText(context,
                                    "抱歉，得到了0条数据，我们将努力提交信息，" +
                                            "请持续关注更新！", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Called before any row is added. It makes the footer a load-more button
                        // for the current fix_sure mode, which may differ from the kind of reply
                        // being handled.
                        loadmore();
                        for(int i=0;i<j_num;i++){
                            JSONObject keywords=keywordsnear.getJSONObject(i);//获取数组对象
                            Log.i("keywords是：", String.valueOf(keywords));
                            Log.i("坐标值是：", keywords.getString("latitude")+"+++"+keywords.getString("longitude"));
                            String send="不上门";
                            // Only the string "1" gives the home-visit label. Any other is_send
                            // value, including a number-typed 1 read as a string, gets the other
                            // label.
                            if("1".equals(keywords.getString("is_send"))){
                                send="上门";
                            }
                            // Each field is read as a string and converted. latitude and longitude
                            // go through Double.valueOf and kid through Integer.valueOf. krange is
                            // parsed as a double and truncated toward zero, so "12.7" becomes 12.
                            // A missing key throws JSONException and stops the loop at that row.
                            keywords_sigle[i]=new Keywords(keywords.getString("keywords"),
                                    keywords.getString("username"),
                                    keywords.getString("price"),
                                    send,
                                    keywords.getString("description"),
                                    keywords.getString("num_smile"),
                                    keywords.getString("address"),
                                    Double.valueOf(keywords.getString("latitude")),
                                    Double.valueOf(keywords.getString("longitude")),
                                    Integer.valueOf(keywords.getString("kid")),
                                    keywords.getString("contact"),
                                    (int)Double.parseDouble(keywords.getString("krange")));
                            // Appended after earlier pages, so the list grows by one reply at a
                            // time.
                            keywords_list.add(keywords_sigle[i]);
                        }
                        keywordsAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.i("json问题", "json对象问题");
                        // 已加入的行也要显示出来
                        keywordsAdapter.notifyDataSetChanged();
                    }
                    Log.i("接收到的json字符串", postParams_ldt);
                    Log.i("这里执行了吗？", "确实执行了");

                    break;

                case SELECT_FAIL:
                    // The footer shows the no-data text, and a dialog follows only while the host
                    // activity is alive.
                    bottomtip.setText(R.string.nodata);
                    if (getActivity() != null && !getActivity().isFinishing()){
                        MyselfUtils.tipAlert(context, "查询附近失败", "没有更多符合查询条件的数据了！", false, "确定").show();
                    }
                    break;

                // Same steps as SELECT_SUCCESS, except the reply must contain "fix success" and
                // the rows come from keywordsfixnear.
                case FIX_SUCCESS:
                    fix_postParams_ldt = (String) msg.obj;


                    /**
                     * 一、对返回信息进行判断：
                     */
                    if (fix_postParams_ldt==null) {//返回值为空
                        Log.i("fix_postParams_ldt是：", "fix_postParams_ldt是空值");
                        Toast.makeText(context,
                                "未成功获取对象，请联系工作人员检查服务器,谢谢！",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Stricter than the nearby check: a plain "success" reply does not pass here.
                    if(!fix_postParams_ldt.contains("fix success")){//成功返回值中含有fix success
                        Log.i("fix_postParams_ldt是：", "fix_postParams_ldt不是空值，但也未获取数据成功");
                        Toast.makeText(context,
                                "获取数据出错,请联系工作人员，谢谢！",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }


                    /**
                     * 二、获取json数据
                     */
                    JSONObject jsonObject2=null;
                    int j_num2;
                    try {
                        //获取json格式数据
                        jsonObject2=new JSONObject(fix_postParams_ldt);
                        //解析数组
                        JSONArray keywordsnear2=jsonObject2.getJSONArray("keywordsfixnear");
                        //遍历获取的数组
                        j_num2=keywordsnear2.length();
                        if(j_num2==0){
                            Toast.makeText(context,
                                    "抱歉，得到了0条数据，我们将努力提交信息，" +
                                            "请持续关注更新！", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        loadmore();
                        for(int i2=0;i2<j_num2;i2++){
                            JSONObject keywords2=keywordsnear2.getJSONObject(i2);//获取数组对象
                            Log.i("keywords是：", String.valueOf(keywords2));
                            Log.i("坐标值是：", keywords2.getString("latitude")+"+++"+keywords2.getString("longitude"));
                            String send="不上门";
                            if("1".equals(keywords2.getString("is_send"))){
                                send="上门";
                            }
                            keywords_sigle[i2]=new Keywords(keywords2.getString("keywords"),
                                    keywords2.getString("username"),
                                    keywords2.getString("price"),
                                    send,
                                    keywords2.getString("description"),
                                    keywords2.getString("num_smile"),
                                    keywords2.getString("address"),
                                    Double.valueOf(keywords2.getString("latitude")),
                                    Double.valueOf(keywords2.getString("longitude")),
                                    Integer.valueOf(keywords2.getString("kid")),
                                    keywords2.getString("contact"),
                                    (int)Double.parseDouble(keywords2.getString("krange")));
                            keywords_list.add(keywords_sigle[i2]);
                        }
                        keywordsAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.i("json问题", "json对象问题");
                        // 已加入的行也要显示出来
                        keywordsAdapter.notifyDataSetChanged();
                    }
                    Log.i("接收到的json字符串", fix_postParams_ldt);

                    break;

                case FIX_FAIL:
                    bottomtip.setText(R.string.nodata);
                    if (getActivity() != null && !getActivity().isFinishing()){
                        MyselfUtils.tipAlert(context, "查询失败",
                                "查询失败，该点周边没有更多符合条件的信息。"
                                , false, "确定").show();
                    }
                    break;

                // Shown for a non-200 status from any of the three requests, since all three post
                // the same code.
                case SERERR:
                    if (getActivity() != null && !getActivity().isFinishing()){
                        MyselfUtils.tipAlert(context, "提示", "服务器配置有异常，请联系工作人员，谢谢！", false, "确定").show();
                    }
                    break;

                case SEARCH_FAIL:
                    bottomtip.setText(R.string.nodata);
                    if (getActivity() != null && !getActivity().isFinishing()){
                        MyselfUtils.tipAlert(context, "无更多条目", "已经搜索不到更多符合条件的内容了", false, "确定").show();
                    }
                    break;
                // Same steps again, requiring "search success" and reading searchkeywords.
                case SEARCH_SUCCESS:
                    search_postParams_ldt = (String) msg.obj;
                    /**
                     * 一、对返回信息进行判断：
                     */
                    if (search_postParams_ldt==null) {//返回值为空
                        Log.i("search_postParams_ldt是：", "search_postParams_ldt是空值");
                        Toast.makeText(context,
                                "未成功获取对象，请联系工作人员检查服务器,谢谢！",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if(!search_postParams_ldt.contains("search success")){//成功返回值中含有search success
                        Log.i("search_postParams_ldt是：", "search_postParams_ldt不是空值，但也未获取数据成功");
                        Toast.makeText(context,
                                "获取数据出错,请联系工作人员，谢谢！",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }


                    /**
                     * 二、获取json数据
                     */
                    JSONObject jsonObject3=null;
                    int j_num3;
                    try {
                        //获取json格式数据
                        jsonObject3=new JSONObject(search_postParams_ldt);
                        //解析数组
                        JSONArray keywordsnear3=jsonObject3.getJSONArray("searchkeywords");
                        //遍历获取的数组
                        j_num3=keywordsnear3.length();
                        if(j_num3==0){
                            Toast.makeText(context, "抱歉，得到了0条数据，我们将努" +
                                            "力提交信息，请持续关注更新！",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        loadmore();
                        for(int i3=0;i3<j_num3;i3++){
                            JSONObject keywords3=keywordsnear3.getJSONObject(i3);//获取数组对象
                            Log.i("keywords是：", String.valueOf(keywords3));
                            Log.i("坐标值是：", keywords3.getString("latitude")+"+++"+keywords3.getString("longitude"));
                            String send="不上门";
                            if("1".equals(keywords3.getString("is_send"))){
                                send="上门";
                            }
                            keywords_sigle[i3]=new Keywords(keywords3.getString("keywords"),
                                    keywords3.getString("username"),
                                    keywords3.getString("price"),
                                    send,
                                    keywords3.getString("description"),
                                    keywords3.getString("num_smile"),
                                    keywords3.getString("address"),
                                    Double.valueOf(keywords3.getString("latitude")),
                                    Double.valueOf(keywords3.getString("longitude")),
                                    Integer.valueOf(keywords3.getString("kid")),
                                    keywords3.getString("contact"),
                                    (int)Double.parseDouble(keywords3.getString("krange")));
                            keywords_list.add(keywords_sigle[i3]);
                        }
                        keywordsAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.i("json问题", "json对象问题");
                        // 已加入的行也要显示出来
                        keywordsAdapter.notifyDataSetChanged();
                    }
                    Log.i("接收到的json字符串", search_postParams_ldt);
                    break;

                // Covers any JSONException caught in a worker, including a reply left untrimmed
                // because its markers were missing.
                case GETDATA_EXCEPTION:
                    if (getActivity() != null && !getActivity().isFinishing()){
                        MyselfUtils.tipAlert(context, "出现异常", "获取数据出现异常，请联系工作人员进行解决！谢谢", false, "确定").show();
                    }
                    break;
                case CODE_EXCEPTION:
                    if (getActivity() != null && !getActivity().isFinishing()){
                        MyselfUtils.tipAlert(context, "出现异常", "不支持的代码异常，请联系工作人员进行解决，谢谢！", false, "确定").show();
                    }
                    break;
                case CONNECT_EXCEPTION:
                    if (getActivity() != null && !getActivity().isFinishing()){
                        MyselfUtils.tipAlert(context, "出现异常", "连接服务器超时，请检查网络后重试，谢谢！", false, "确定").show();
                    }
                    break;
                default:
                    break;
            }
            // Reached only through a break. The early returns above skip it, which changes nothing
            // because Handler's own handleMessage does nothing.
            super.handleMessage(msg);
        }
    };

    /**
     * 六、添加底部更多按钮，并点击更新数据！
     *
     */
    public void loadmore(){
        // Each call sets the footer text and installs a new click listener. View keeps one click
        // listener, so the newest one is the one a tap runs.
        bottomtip.setText(R.string.loadmore);
        bottomtip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap adds 6 to the active mode's counter and sends that page, the same
                // request as pull-to-refresh but without the 3000 ms pause. Every further tap
                // before a reply arrives adds 6 again.
                switch (fix_sure) {
                    case 119:
                        fix_fromnum=fix_fromnum+6;
                        Map<String, String> params1 = new HashMap<String, String>();
                        params1.put("minlong", String.valueOf(minmaxloglat[0]));
                        params1.put("maxlong", String.valueOf(minmaxloglat[1]));
                        params1.put("minlat", String.valueOf(minmaxloglat[2]));
                        params1.put("maxlat",String.valueOf(minmaxloglat[3]));
                        params1.put("fix_fromnum", String.valueOf(fix_fromnum));
                        params1.put("loc_latitude",String.valueOf(MainActivity.latitude));
                        params1.put("loc_longitude", String.valueOf(MainActivity.longtitude));
                        fix_sendRequest(params1);
                        break;
                    case 120:
                        fromnum=fromnum+6;
                        Map<String, String> params2 = new HashMap<String, String>();
                        params2.put("minlong", String.valueOf(minmaxloglat[0]));
                        params2.put("maxlong", String.valueOf(minmaxloglat[1]));
                        params2.put("minlat", String.valueOf(minmaxloglat[2]));
                        params2.put("maxlat",String.valueOf(minmaxloglat[3]));
                        params2.put("fromnum", String.valueOf(fromnum));
                        params2.put("loc_latitude",String.valueOf(latitude));
                        params2.put("loc_longitude", String.valueOf(longtitude));
                        sendRequest(params2);
                        break;
                    case 121:
                        Map<String, String> params3 = new HashMap<String, String>();
                        search_fromnum=search_fromnum+6;
                        params3.put("searchcontext",searchcontext);
                        params3.put("fromnum",String.valueOf(search_fromnum));
                        params3.put("mylatitude",String.valueOf(latitude));
                        params3.put("mylongtitude",String.valueOf(longtitude));
                        // As the last case it needs no break. Any other fix_sure value makes a tap
                        // do nothing.
                        search_sendRequest(params3);
                }
            }
        });
    }

    /**
     * 初始化覆盖物
     */
    public void initOverlay() {
        // Sends the nearby request at the current fromnum, which is still 0 when onCreateView
        // calls this.
        Log.i("经纬度是：", String.valueOf(longtitude)+"和"+String.valueOf(latitude));


        Map<String, String> params = new HashMap<String, String>();
        params.put("minlong", String.valueOf(minmaxloglat[0]));
        params.put("maxlong", String.valueOf(minmaxloglat[1]));
        params.put("minlat", String.valueOf(minmaxloglat[2]));
        params.put("maxlat",String.valueOf(minmaxloglat[3]));
        params.put("fromnum", String.valueOf(fromnum));
        params.put("loc_latitude",String.valueOf(latitude));
        params.put("loc_longitude", String.valueOf(longtitude));
        sendRequest(params);

    }
    /**
     * 初始化有置顶的覆盖物
     */
    public void fix_initOverlay() {
        // Logs the fragment's own coordinates, but the request below sends MainActivity's static
        // position as loc_latitude and loc_longitude. The box still comes from minmaxloglat.
        Log.i("经纬度是：", String.valueOf(longtitude)+"和"+String.valueOf(latitude));


        Map<String, String> params = new HashMap<String, String>();
        params.put("minlong", String.valueOf(minmaxloglat[0]));
        params.put("maxlong", String.valueOf(minmaxloglat[1]));
        params.put("minlat", String.valueOf(minmaxloglat[2]));
        params.put("maxlat",String.valueOf(minmaxloglat[3]));
        params.put("fix_fromnum", String.valueOf(fix_fromnum));
        params.put("loc_latitude",String.valueOf(MainActivity.latitude));
        params.put("loc_longitude", String.valueOf(MainActivity.longtitude));
        fix_sendRequest(params);

    }
    /**
     * 初始化搜索的覆盖物
     */
    public void search_initOverlay() {
        // Sends the search at the current search_fromnum, 0 on the first call from onCreateView,
        // with no bounding box.
        Log.i("经纬度是：", String.valueOf(longtitude)+"和"+String.valueOf(latitude));


        Map<String, String> params = new HashMap<String, String>();
        params.put("searchcontext",searchcontext);
        params.put("fromnum",String.valueOf(search_fromnum));
        params.put("mylatitude",String.valueOf(latitude));
        params.put("mylongtitude",String.valueOf(longtitude));

        search_sendRequest(params);

    }
    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
