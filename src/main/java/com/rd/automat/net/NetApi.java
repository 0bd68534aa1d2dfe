/*
 * Builds and sends the HTTP requests this client makes to its backend, with one static method per
 * endpoint under BASE_URL. Each method adds a fresh token from TokenUtils.encrypt() as a query
 * parameter at call time. Most query endpoints also send Constans.MID as mid, then pass the URL to
 * OkHttpUtil.get. Endpoints that submit data (play counts, orders, dispense logs) put only the
 * token in the query and send a JSON body through OkHttpUtil.post. No method returns a result: the
 * outcome reaches the caller only through the okhttp3 Callback passed in, and calls share nothing
 * but the constants.
 */
package com.rd.automat.net;

import android.support.annotation.NonNull;
import android.util.Log;

import com.google.gson.Gson;
import com.rd.automat.global.Constans;
import com.rd.automat.model.GoodsInfo;
import com.rd.automat.model.PreOrder;
import com.rd.db.entity.CashOrder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求接口类
 */
public class NetApi {
    private final static String TAG = "NetApi";
    private static final String IP = "api.vendor.example";
    private static final String PORT = "80";
    /**
     * Every endpoint path below is appended to this base, so changing it moves all requests at
     * once.
     */
    private static String BASE_URL = "http://" + IP + "/as-api/";
    /**
     * Content type of every POST body built here: JSON encoded as UTF-8.
     */
    public static final MediaType MEDIATYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * 获取广告资源
     */
    public static void getAdList(Callback responseCallback) {
        final String PATH_AD = "ad/getAdList.do";
        String url = BASE_URL + PATH_AD;
        // Parameters go in list order, mid first and token last; the other GET methods build their
        // lists the same way.
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("mid", Constans.MID));
        params.add(new BasicNameValuePair("token", TokenUtils.encrypt()));
        // The returned URL replaces the bare one, so the log line and the request both show the
        // full query.
        url = OkHttpUtil.attachHttpGetParams(url, params);
        Log.d(TAG, url);
        OkHttpUtil.get(url, responseCallback);
    }

    /**
     * @param postParams{ad_id->playNum}
     * @param responseCallback
     */
    public static void updateAdPlayNum(@NonNull LinkedHashMap<String, String> postParams, Callback responseCallback) {
        final String PATH_AD_PLAY_NUM = "ad/updateAdPlayNum.do";
        String url = BASE_URL + PATH_AD_PLAY_NUM;
        // Only the token goes in the query; mid goes inside each body entry instead.
        url = OkHttpUtil.attachHttpGetParam(url, "token", TokenUtils.encrypt());
        Log.d(TAG, url);
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        String adid, playNum;
        try {
            for (String key : postParams.keySet()) {
                adid = key;
                playNum = postParams.get(key);
                JSONObject paramObject = new JSONObject();
                paramObject.put("mid", Constans.MID);
                // Keys and values are parsed as numbers, in map insertion order: {"12":"3"}
                // becomes {"list":[{"mid":MID,"adId":12,"playNum":3}]}. A non-numeric key or count
                // throws, the catch below logs it, and "list" is never set.
                paramObject.put("adId", Long.valueOf(adid));
                paramObject.put("playNum", Integer.parseInt(playNum));
                jsonArray.put(paramObject);
            }
            // Set only after every entry has parsed, so a failure above leaves the body as {}.
            jsonObject.put("list", jsonArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "jsonString:" + jsonObject.toString());
        // The POST is sent even when building the body failed, with whatever jsonObject holds at
        // this point.
        RequestBody body = RequestBody.create(MEDIATYPE_JSON, jsonObject.toString());
        OkHttpUtil.post(url, body, responseCallback);
    }

    /**
     * 初始化机器
     */
    public static void initMachine(Callback responseCallback) {
        final String PATH_INIT_MACHINE = "mi/initMachine.do";
        String url = BASE_URL + PATH_INIT_MACHINE;
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("mid", Constans.MID));
        params.add(new BasicNameValuePair("token", TokenUtils.encrypt()));
        url = OkHttpUtil.attachHttpGetParams(url, params);
        Log.d(TAG, url);
        OkHttpUtil.get(url, responseCallback);
    }

    /**
     * 更新或查询硬件类型
     *
     * @param hardwareType 硬件类型，为 -1 时只查询
     * @param responseCallback
     */
    public static void updateOrQueryHardwareType(int hardwareType, Callback responseCallback) {
        final String PATH_SETTINGS = "mi/updateOrQueryHardwareType.do";
        String url = BASE_URL + PATH_SETTINGS;
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("mid", Constans.MID));
        // -1 is the query-only sentinel and omits hardwareType, so the server gets just mid and
        // token; any other value, including other negatives, is sent as an update.
        if (hardwareType != -1) {
            params.add(new BasicNameValuePair("hardwareType", String.valueOf(hardwareType)));
        }
        params.add(new BasicNameValuePair("token", TokenUtils.encrypt()));
        url = OkHttpUtil.attachHttpGetParams(url, params);
        Log.d(TAG, url);
        OkHttpUtil.get(url, responseCallback);
    }

    /**
     * 获取机器信息
     */
    public static void getMachineInfo(Callback responseCallback) {
        final String PATH_MACHINE_INFO = "mi/getMachineInfo.do";
        String url = BASE_URL + PATH_MACHINE_INFO;
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("mid", Constans.MID));
        params.add(new BasicNameValuePair("token", TokenUtils.encrypt()));
        url = OkHttpUtil.attachHttpGetParams(url, params);
        Log.d(TAG, url);
        OkHttpUtil.get(url, responseCallback);
    }

    /**
     * 获取机器设置
     */
    public static void getMachineSettings(Callback responseCallback) {
        final String PATH_MACHINE_SETTINGS = "mi/getMachineSettings.do";
        String url = BASE_URL + PATH_MACHINE_SETTINGS;
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("mid", Constans.MID));
        params.add(new BasicNameValuePair("token", TokenUtils.encrypt()));
        url = OkHttpUtil.attachHttpGetParams(url, params);
        Log.d(TAG, url);
        OkHttpUtil.get(url, responseCallback);
    }

    /**
     * 获取机柜编号列表
     */
    public static void getCupboardNoList(Callback responseCallback) {
        final String PATH_CUPBOARD = "mi/listCupboardNo.do";
        String url = BASE_URL + PATH_CUPBOARD;
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("mid", Constans.MID));
        params.add(new BasicNameValuePair("token", TokenUtils.encrypt()));
        url = OkHttpUtil.attachHttpGetParams(url, params);
        Log.d(TAG, url);
        OkHttpUtil.get(url, responseCallback);
    }

    /**
     * 根据机柜编号获取商品
     *
     * @param cupboardNo
     */
    public static void getGoodsByCupboardNo(@NonNull String cupboardNo, Callback responseCallback) {
        final String PATH_CUPBOARD_GOODS = "mi/listCupboardGoods.do";
        String url = BASE_URL + PATH_CUPBOARD_GOODS;
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("mid", Constans.MID));
        // The cupboard number is sent as given, between mid and token.
        params.add(new BasicNameValuePair("cupboardNo", cupboardNo));
        params.add(new BasicNameValuePair("token", TokenUtils.encrypt()));
        url = OkHttpUtil.attachHttpGetParams(url, params);
        Log.d(TAG, url);
        OkHttpUtil.get(url, responseCallback);
    }

    /**
     * 获取整机商品
     */
    public static void getGoodsByMachineNo(Callback responseCallback) {
        final String PATH_MACHINE_GOODS = "mi/listMachineGoods.do";
        String url = BASE_URL + PATH_MACHINE_GOODS;
        List<BasicNameValuePair> params = new ArrayList<>();
        // Same query as getMachineInfo; only the endpoint path differs, and it needs no cupboard
        // number.
        params.add(new BasicNameValuePair("mid", Constans.MID));
        params.add(new BasicNameValuePair("token", TokenUtils.encrypt()));
        url = OkHttpUtil.attachHttpGetParams(url, params);
        Log.d(TAG, url);
        OkHttpUtil.get(url, responseCallback);
    }

    /**
     * 获取商品描述信息
     */
    public static void getGoodsDesc(@NonNull String gId, Callback responseCallback) {
        final String PATH_GOODS_DESC = "goods/getGoodsDesc.do";
        String url = BASE_URL + PATH_GOODS_DESC;
        List<BasicNameValuePair> params = new ArrayList<>();
        // Unlike most lookups, this sends no mid: only the goods id and the token.
        params.add(new BasicNameValuePair("gId", gId));
        params.add(new BasicNameValuePair("token", TokenUtils.encrypt()));
        url = OkHttpUtil.attachHttpGetParams(url, params);
        Log.d(TAG, url);
        OkHttpUtil.get(url, responseCallback);
    }

    /**
     * 发送校验码
     */
    public static void sendCheckCode(Callback responseCallback) {
        // This path sits directly under BASE_URL, with no module prefix like mi/ or ad/.
        final String PATH_SEND_CHECKCODE = "sendCheckCode.do";
        String url = BASE_URL + PATH_SEND_CHECKCODE;
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("mid", Constans.MID));
        params.add(new BasicNameValuePair("token", TokenUtils.encrypt()));
        url = OkHttpUtil.attachHttpGetParams(url, params);
        Log.d(TAG, url);
        OkHttpUtil.get(url, responseCallback);
    }

    /**
     * 校验检验码
     */
    public static void validateCheckCode(@NonNull String checkCode, Callback responseCallback) {
        final String PATH_CHECK_CHECKCODE = "validateCheckCode.do";
        String url = BASE_URL + PATH_CHECK_CHECKCODE;
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("mid", Constans.MID));
        // The code the user entered is sent as given; the result of the check arrives only through
        // the callback.
        params.add(new BasicNameValuePair("checkCode", checkCode));
        params.add(new BasicNameValuePair("token", TokenUtils.encrypt()));
        url = OkHttpUtil.attachHttpGetParams(url, params);
        Log.d(TAG, url);
        OkHttpUtil.get(url, responseCallback);
    }

    /**
     * 获取服务器时间
     */
    public static void getServerTime(Callback responseCallback) {
        final String PATH_TIME = "getServerTime.do";
        String url = BASE_URL + PATH_TIME;
        // Sends only the token, using the single-parameter attach helper instead of a list.
        url = OkHttpUtil.attachHttpGetParam(url, "token", TokenUtils.encrypt());
        Log.d(TAG, url);
        OkHttpUtil.get(url, responseCallback);
    }

    /**
     * 根据编码查询医生单据
     */
    public static void queryByCode(@NonNull String code, Callback responseCallback) {
        final String PATH_DOC_METHOD = "doctorBill/queryByCode.do";
        String url = BASE_URL + PATH_DOC_METHOD;
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("mid", Constans.MID));
        // The code is sent as given; getDoctorInfo below builds the same query with a different
        // path.
        params.add(new BasicNameValuePair("code", code));
        params.add(new BasicNameValuePair("token", TokenUtils.encrypt()));
        url = OkHttpUtil.attachHttpGetParams(url, params);
        Log.d(TAG, url);
        OkHttpUtil.get(url, responseCallback);
    }

    /**
     * 根据编码获取医生信息
     */
    public static void getDoctorInfo(@NonNull String code, Callback responseCallback) {
        final String PATH_DOC_INFO = "doctor/getDoctorInfo.do";
        String url = BASE_URL + PATH_DOC_INFO;
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("mid", Constans.MID));
        params.add(new BasicNameValuePair("code", code));
        params.add(new BasicNameValuePair("token", TokenUtils.encrypt()));
        url = OkHttpUtil.attachHttpGetParams(url, params);
        Log.d(TAG, url);
        OkHttpUtil.get(url, responseCallback);
    }

    /**
     * 根据工号获取医生id
     */
    public static void getDoctorIdByNumber(@NonNull String number, Callback responseCallback) {
        final String PATH_DOC_ID = "doctor/getDoctorIdByNumber.do";
        String url = BASE_URL + PATH_DOC_ID;
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("mid", Constans.MID));
        // The parameter name number is shared with getGoodsByNo, but this request goes to the
        // doctor lookup path.
        params.add(new BasicNameValuePair("number", number));
        params.add(new BasicNameValuePair("token", TokenUtils.encrypt()));
        url = OkHttpUtil.attachHttpGetParams(url, params);
        Log.d(TAG, url);
        OkHttpUtil.get(url, responseCallback);
    }

    /**
     * 根据货道获取商品信息
     *
     * @param number
     */
    public static void getGoodsByNo(@NonNull String number, Callback responseCallback) {
        final String PATH_GOODS_INFO = "mi/getCupboardGood.do";
        String url = BASE_URL + PATH_GOODS_INFO;
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("mid", Constans.MID));
        // number selects one cupboard slot; the response carries its goods through the callback.
        params.add(new BasicNameValuePair("number", number));
        params.add(new BasicNameValuePair("token", TokenUtils.encrypt()));
        url = OkHttpUtil.attachHttpGetParams(url, params);
        Log.d(TAG, url);
        OkHttpUtil.get(url, responseCallback);
    }

    /**
     * 创建订单
     */
    public static void createOrder(@NonNull CashOrder order, Callback responseCallback) {
        final String PATH_CREATE_ORDER = "order/create.do";
        String url = BASE_URL + PATH_CREATE_ORDER;
        url = OkHttpUtil.attachHttpGetParam(url, "token", TokenUtils.encrypt());
        Log.d(TAG, url);
        Gson gson = new Gson();
        // Gson writes each non-null field of the order under its Java field name; null fields are
        // left out by Gson's default settings.
        String jsonString = gson.toJson(order);
        Log.d(TAG, "jsonString:" + jsonString);
        RequestBody body = RequestBody.create(MEDIATYPE_JSON, jsonString);
        OkHttpUtil.post(url, body, responseCallback);
    }

    /**
     * 批量创建订单
     *
     * @param orders
     * @param responseCallback
     */
    public static void createOrder(@NonNull ArrayList<CashOrder> orders, Callback responseCallback) {
        // Posts to the same path as the single-order overload but wraps the orders: two orders
        // give {"param":[{...},{...}]} and an empty list gives {"param":[]}.
        final String PATH_CREATE_ORDER = "order/create.do";
        String url = BASE_URL + PATH_CREATE_ORDER;
        url = OkHttpUtil.attachHttpGetParam(url, "token", TokenUtils.encrypt());
        Log.d(TAG, url);
        Gson gson = new Gson();
        JSONArray orderArray = new JSONArray();
        JSONObject paramObject = new JSONObject();
        try {
            for (int i = 0; i < orders.size(); i++) {
                String orderStr = gson.toJson(orders.get(i));
                // Each order goes through Gson and is parsed back into a JSONObject so it can sit
                // inside the org.json array.
                JSONObject orderObject = new JSONObject(orderStr);
                orderArray.put(i, orderObject);
            }
            // Reached only when every order converted; a JSONException above leaves the body as
            // {}, which is still posted.
            paramObject.put("param", orderArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "jsonString:" + paramObject.toString());
        RequestBody body = RequestBody.create(MEDIATYPE_JSON, paramObject.toString());
        OkHttpUtil.post(url, body, responseCallback);
    }

    /**
     * 生成预订单
     */
    public static void createPreOrder(@NonNull PreOrder order, Callback responseCallback) {
        final String PATH_CREATE_ORDER = "order/createPreOrder.do";
        String url = BASE_URL + PATH_CREATE_ORDER;
        url = OkHttpUtil.attachHttpGetParam(url, "token", TokenUtils.encrypt());
        Log.d(TAG, url);
        Gson gson = new Gson();
        // Serialised the same way as the v2 createOrder below; only the endpoint path differs.
        String jsonString = gson.toJson(order);
        Log.d(TAG, "jsonString:" + jsonString);
        RequestBody body = RequestBody.create(MEDIATYPE_JSON, jsonString);
        OkHttpUtil.post(url, body, responseCallback);
    }

    /**
     * v2 版订单提交接口
     */
    public static void createOrder(@NonNull PreOrder order, Callback responseCallback) {
        // Overloads createOrder by parameter type, so passing a PreOrder selects this v2 path and
        // passing a CashOrder selects the plain order/create.do version.
        final String PATH_CREATE_ORDER = "order/v2/createPreOrder.do";
        String url = BASE_URL + PATH_CREATE_ORDER;
        url = OkHttpUtil.attachHttpGetParam(url, "token", TokenUtils.encrypt());
        Log.d(TAG, url);
        Gson gson = new Gson();
        String jsonString = gson.toJson(order);
        Log.d(TAG, "jsonString:" + jsonString);
        RequestBody body = RequestBody.create(MEDIATYPE_JSON, jsonString);
        OkHttpUtil.post(url, body, responseCallback);
    }

    /**
     * 获取订单信息
     */
    public static void getOrderInfo(@NonNull String orderNo, Callback responseCallback) {
        final String PATH_ORDER_INFO = "order/getOrderInfo.do";
        String url = BASE_URL + PATH_ORDER_INFO;
        List<BasicNameValuePair> params = new ArrayList<>();
        // Sends only orderNo and the token, with no mid.
        params.add(new BasicNameValuePair("orderNo", orderNo));
        params.add(new BasicNameValuePair("token", TokenUtils.encrypt()));
        url = OkHttpUtil.attachHttpGetParams(url, params);
        Log.d(TAG, url);
        OkHttpUtil.get(url, responseCallback);
    }

    /**
     * 提交出货日志
     *
     * @param orderNo
     * @param infoArrayList
     * @param statusList
     * @param responseCallback
     */
    public static void outGoodsLog(String orderNo, ArrayList<GoodsInfo> infoArrayList, ArrayList statusList, Callback responseCallback) {
        final String PATH_OUTGOODSLOG = "outGoodsLog/add.do";
        String url = BASE_URL + PATH_OUTGOODSLOG;
        url = OkHttpUtil.attachHttpGetParam(url, "token", TokenUtils.encrypt());
        Log.d(TAG, url);

        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        try {
            // Put before the loop, so orderNo is still sent even if building the list fails.
            jsonObject.put("orderNo", orderNo);
            for (int i = 0; i < infoArrayList.size(); i++) {
                GoodsInfo info = infoArrayList.get(i);
                JSONObject paramObject = new JSONObject();
                paramObject.put("cupboardNo", info.getCupboardNo());
                paramObject.put("motorNo", info.getMotorNo());
                // statusList is read by the same index as infoArrayList: two goods with statuses
                // [1,0] give two motorNoList entries with pStatus 1 and 0. A shorter statusList
                // throws, the throw is caught, and the body keeps only orderNo.
                paramObject.put("pStatus", statusList.get(i));
                jsonArray.put(paramObject);
            }
            jsonObject.put("motorNoList", jsonArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "jsonString:" + jsonObject.toString());
        RequestBody body = RequestBody.create(MEDIATYPE_JSON, jsonObject.toString());
        OkHttpUtil.post(url, body, responseCallback);
    }

    /**
     * 获取更新包的url链接等信息
     * @param responseCallback
     */
    public static void getLatest(Callback responseCallback) {
        final String PATH_VERSION = "apk/getLatest.do";
        String url = BASE_URL + PATH_VERSION;
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("mid", Constans.MID));
        params.add(new BasicNameValuePair("token", TokenUtils.encrypt()));
        // Uses the same mid-and-token query as the other machine lookups; the URL and other
        // package details come back only through the callback.
        url = OkHttpUtil.attachHttpGetParams(url, params);
        Log.d(TAG, url);
        OkHttpUtil.get(url, responseCallback);
    }

    @NonNull
    private static RequestBody createRequestBody(@NonNull LinkedHashMap<String, String> params) {
        // Builds a form-encoded body with fields in the map's insertion order, unlike the JSON
        // bodies the endpoint methods post.
        FormBody.Builder builder = new FormBody.Builder();
        for (String key : params.keySet()) {
            builder.add(key, params.get(key));
        }
        return builder.build();
    }

    private static String createJSON(LinkedHashMap<String, Object> params) {
        JSONObject json = new JSONObject();
        for (String key : params.keySet()) {
            try {
                // Each key has its own try, so a value org.json rejects, such as a non-finite
                // Double, is dropped while the other keys are kept.
                json.put(key, params.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "json:" + json.toString());
        return json.toString();
    }
}
