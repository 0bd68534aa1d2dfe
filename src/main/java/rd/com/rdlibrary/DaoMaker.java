/*
 * Builds a greenDAO schema of six tables and generates their entity and DAO classes from it. main
 * creates the schema and turns on keep sections so hand-written code in generated entities
 * survives regeneration. It then calls each add method, which registers one entity with an id key
 * and its columns. Last, it sets the DAO package and runs the generator, so all entities must be
 * added before generateAll.
 */
package rd.com.rdlibrary;

import de.greenrobot.daogenerator.DaoGenerator;
import de.greenrobot.daogenerator.Entity;
import de.greenrobot.daogenerator.Schema;

/**
 * 执行此类下的main函数生成表代码。
 * 每一个 Entity  与一张表对应
 */

public class DaoMaker
{

    /**
     * 生成的dao.java文件的包名 ；
     * 数据库版本升级  version必须+1； 注意别打错了版本号
     *
     */
    public static void main(String[] args)
    {
        // The first argument is the schema version built into the generated code; the second is
        // the package for the generated entity classes.
        Schema schema = new Schema(12, "com.rd.db.entity");
        schema.enableKeepSectionsByDefault();
        addAD(schema); // 执行函数等同于生成表
        addADDetail(schema);
        addOrder(schema);
        addGoods(schema);
        addGoodsDetail(schema);
        addGoodsDesc(schema);
        // DAO classes go to a package separate from the entities, and this must be set before
        // generateAll for it to take effect.
        schema.setDefaultJavaPackageDao("com.rd.db.dao");

        try
        {
            // Output goes to a fixed absolute Windows directory, so the generator only writes
            // where that path exists on the machine running it.
            new DaoGenerator().generateAll(schema, "F:\\AndroidProject\\Automat0418\\Automat_0823\\Automat\\app\\src\\main\\java-gen");
        } catch (Exception e)
        {
            // Failures are only printed, so main ends normally even when nothing was generated.
            e.printStackTrace();
        }
    }

    public static void addAD(Schema schema)
    {
        Entity ad = schema.addEntity("Advertisement");
        // Adds the auto primary key column, separate from the adId business identifier below.
        ad.addIdProperty();
        ad.addLongProperty("adId");       //广告ID

        ad.addByteProperty("adType");     //广告类型
        ad.addByteProperty("adSeat");     //播放位置

        ad.addStringProperty("adPath");   //文件链接
        ad.addIntProperty("sort");        //播放顺序
        ad.addStringProperty("adDesc");    //描述

        ad.addByteProperty("limitType");  //播放限制
        ad.addIntProperty("playLimitNum"); //单日播放上限
        ad.addIntProperty("playTotalNum"); //播放总量
        ad.addStringProperty("playLimitDate"); //播放限制日期
        ad.addStringProperty("fileDigest");  //文件摘要
        ad.addIntProperty("dlState");      //下载状态

        ad.addIntProperty("playNum");    // 播放次数
    }

    public static void addADDetail(Schema schema)
    {
        Entity ad = schema.addEntity("ADDetail");
        ad.addIdProperty();
        // Links to Advertisement by matching the adId value; no relation is declared in the
        // schema, so the link is kept by application code.
        ad.addLongProperty("adId");
        ad.addStringProperty("startTime");
        ad.addStringProperty("endTime");

    }


    public static void addOrder(Schema schema)
    {
        Entity o = schema.addEntity("CashOrder");
        o.addIdProperty();

        o.addStringProperty("orderNo");   // 订单号
        o.addIntProperty("totalAmount");  // 总金额
        o.addIntProperty("discountedAmount");  // 优惠金额

        o.addStringProperty("mid"); // 机器号
        o.addIntProperty("doctorId"); // 医生号


        o.addIntProperty("putPaperMoney");  // 放入现金
        o.addIntProperty("backPaperMoney"); // 找零现金
        o.addIntProperty("backCoin");       // 找零硬币

        o.addIntProperty("leftPaperMoney"); // 剩余现金
        o.addIntProperty("leftCoin");       // 剩余硬币


        o.addStringProperty("orderTime");
        // Order details are stored as one string column rather than as a separate table.
        o.addStringProperty("detailListStr");

    }

    public static void addGoods(Schema schema)
    {
        Entity ad = schema.addEntity("Goods");
        ad.addIdProperty();
        ad.addLongProperty("goodsId");       //商品ID

        ad.addStringProperty("goodsName");
        ad.addStringProperty("goodsNumber");
        ad.addStringProperty("goodsPic");

        ad.addIntProperty("goodsPartCount");//下货口数
        ad.addIntProperty("price");        //价格
        ad.addIntProperty("discountedPrice"); //优惠后的价格;

        ad.addIntProperty("sort");
        ad.addIntProperty("stock");        //总库存

        ad.addIntProperty("cupboardNo");  //柜子号

        ad.addIntProperty("strategy");

    }

    // 商品和货道关联
    public static void addGoodsDetail(Schema schema)
    {
        Entity ad = schema.addEntity("GoodsDetail");
        ad.addIdProperty();
        // Links each slot row to a Goods row by goodsId value only, so one product can have many
        // GoodsDetail rows.
        ad.addLongProperty("goodsId");

        ad.addIntProperty("sliderNo");       // 货道编号。
        ad.addIntProperty("motorNo");        // 电机编号
        ad.addIntProperty("motorType");      // 电机类型
        ad.addIntProperty("sliderStock");    // 本架货道内存
        ad.addIntProperty("goodsPartNo");    // 关联的下货口
        ad.addIntProperty("cupboardNo");     //柜子号

    }

    public static  void  addGoodsDesc(Schema schema)
    {
        Entity ad = schema.addEntity("GoodsDescription");
        ad.addIdProperty();
        ad.addLongProperty("gid");
        ad.addStringProperty("gDesc");         //描述

    }
}
