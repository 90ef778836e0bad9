/*
 * Holds one lazily built client per object-storage SDK in static fields and hands the same
 * instance to every caller. Each getter builds its client on first use from the FileConfig passed
 * at that time. Configs passed on later calls are ignored, so the first caller fixes the endpoint
 * and keys for the life of the JVM. The bucket-creation methods read the Aliyun and Tencent
 * clients straight from those fields, so the matching getter must have run first.
 */
package com.belralio.file.utils;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.model.CannedAccessControlList;
import com.aliyun.oss.model.CreateBucketRequest;
import com.belralio.file.FileConfig;
import com.qcloud.cos.COSClient;
import com.qcloud.cos.ClientConfig;
import com.qcloud.cos.auth.BasicCOSCredentials;
import com.qcloud.cos.auth.COSCredentials;
import com.qcloud.cos.http.HttpProtocol;
import com.qiniu.cdn.CdnManager;
import com.qiniu.http.Client;
import com.qiniu.storage.BucketManager;
import com.qiniu.storage.Configuration;
import com.qiniu.storage.Region;
import com.qiniu.storage.UploadManager;
import com.qiniu.util.Auth;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * OSS 管理器
 */
@Component
public class OssManager {

    private static final Logger log = LoggerFactory.getLogger(OssManager.class);

    private OssManager() {

    }

    /**
     * 阿里云的唯一客户端实例
     */
    private static volatile OSS aliyunOssClient;


    //===================================七牛云OSS相关======================================================

    /**
     * 七牛云HTTP客户端
     */
    private static volatile Client qiniuyunHttpClient;

    /**
     * 七牛云上传管理器
     */
    private static volatile UploadManager qiniuyunUploadManager;

    /**
     * 七牛云存储桶管理器
     */
    private static volatile BucketManager qiniuyunBucketManager;

    /**
     * 七牛云CDN管理器
     */
    private static volatile CdnManager qiniuyunCdnManager;


    /**
     * 腾讯云存储管理器
     */
    private static volatile COSClient tencentyunOssClient;

    /**
     * 阿里云
     * 获取OSS客户端，返回的是统一实例
     *
     * @param fileConfig 配置信息
     * @return
     */
    public static OSS getAliyunOssClient(FileConfig fileConfig) {
        String endpoint = fileConfig.getEndpoint();
        String accessKey = fileConfig.getAccessKey();
        String secretKey = fileConfig.getSecretKey();
        // The volatile field lets the unlocked first check see a fully built client. The second
        // check inside the lock stops two threads that both saw null from building two clients.
        if (aliyunOssClient == null) {
            synchronized (OssManager.class) {
                if (aliyunOssClient == null) {
                    aliyunOssClient = new OSSClientBuilder().build(endpoint, accessKey, secretKey);
                }
            }
        }
        return aliyunOssClient;
    }


    /**
     * 七牛云
     * 获取七牛云的HTTP客户端，返回的是一个统一实例
     *
     * @return
     */
    public static Client getQiniuyunHttpClient() {
        if (qiniuyunHttpClient == null) {
            synchronized (OssManager.class) {
                if (qiniuyunHttpClient == null) {
                    // The client is built with a default Configuration, with no region or credentials.
                    Configuration configuration = new Configuration();
                    qiniuyunHttpClient = new Client(configuration);
                }
            }
        }
        return qiniuyunHttpClient;
    }

    /**
     * 七牛云
     * 获取七牛云的上传管理器，返回的是一个统一实例
     *
     * @return
     */
    public static UploadManager getQiniuyunUploadManager() {
        if (qiniuyunUploadManager == null) {
            synchronized (OssManager.class) {
                if (qiniuyunUploadManager == null) {
                    // Region.autoRegion lets the Qiniu SDK work out the upload region instead of using
                    // a fixed one.
                    Configuration cfg = new Configuration(Region.autoRegion());
                    qiniuyunUploadManager = new UploadManager(cfg);
                }
            }
        }
        return qiniuyunUploadManager;
    }


    /**
     * 七牛云
     * 获取七牛云存储桶管理器，返回的是一个统一实例
     *
     * @param fileConfig
     * @return
     */
    public static BucketManager getQiniuyunBucketManager(FileConfig fileConfig) {
        if (qiniuyunBucketManager == null) {
            synchronized (OssManager.class) {
                if (qiniuyunBucketManager == null) {
                    // Credentials come from the config of the first call, and the manager keeps this
                    // Auth for every later request.
                    Auth auth = Auth.create(fileConfig.getAccessKey(), fileConfig.getSecretKey());
                    Configuration cfg = new Configuration(Region.autoRegion());
                    qiniuyunBucketManager = new BucketManager(auth, cfg);
                }
            }
        }
        return qiniuyunBucketManager;
    }


    /**
     * 七牛云
     * 获取CDN管理器，返回的是一个统一实例
     *
     * @param fileConfig
     * @return
     */
    public static CdnManager getQiniuyunCdnManager(FileConfig fileConfig) {
        if (qiniuyunCdnManager == null) {
            synchronized (OssManager.class) {
                if (qiniuyunCdnManager == null) {
                    // The CDN manager signs its requests with the keys from the first config passed
                    // in.
                    Auth auth = Auth.create(fileConfig.getAccessKey(), fileConfig.getSecretKey());
                    qiniuyunCdnManager = new CdnManager(auth);
                }
            }
        }
        return qiniuyunCdnManager;
    }


    /**
     * 七牛云
     * 获取Auth对象，这个对象可以存起来然后重复利用
     * @return
     */
    public static Auth getQiniuyunAuth(FileConfig fileConfig){
        // Unlike the cached managers, a new Auth is made on each call, so it always reflects the
        // config passed now.
        return Auth.create(fileConfig.getAccessKey(),fileConfig.getSecretKey());
    }

    /**
     * 七牛云
     * api方式简单上传，只需要Token
     * @return
     */
    public static String getQiniuyunToken(FileConfig fileConfig){
        Auth auth = getQiniuyunAuth(fileConfig);
        String buketName = fileConfig.getBuketName();
        // Signs an upload token for the whole bucket named in the config; no object key or policy
        // is passed.
        return auth.uploadToken(buketName);
    }

    //===================================七牛云OSS相关======================================================


    /**
     * 腾讯云
     * 获取对象存储客户端，返回的是一个统一实例
     *
     * @param fileConfig
     * @return
     */
    public static COSClient getTencentyunOssClient(FileConfig fileConfig) {
        String accessKey = fileConfig.getAccessKey();
        String secretKey = fileConfig.getSecretKey();
        String url = fileConfig.getEndpoint();
        if (tencentyunOssClient == null) {
            synchronized (OssManager.class) {
                if (tencentyunOssClient == null) {
                    COSCredentials cred = new BasicCOSCredentials(accessKey, secretKey);
                    // FileUrlUtils.getRegionFromEndpoint cuts the region from the endpoint:
                    // "cos.ap-x.example.com" gives "ap-x". So the endpoint must carry the region as
                    // its third-from-last dot segment.
                    com.qcloud.cos.region.Region region = new com.qcloud.cos.region.Region(FileUrlUtils.getRegionFromEndpoint(url));
                    ClientConfig clientConfig = new ClientConfig(region);
                    // Requests from this client go over HTTPS.
                    clientConfig.setHttpProtocol(HttpProtocol.https);
                    tencentyunOssClient = new COSClient(cred, clientConfig);
                }
            }
        }
        return tencentyunOssClient;
    }


    /**
     * 阿里云
     * 创建一个公开读的存储桶
     *
     * @param buketName  仓库名字
     */
    public static void createAliyunOssBuket(String buketName) {
        // 创建存储空间。
        if (aliyunOssClient.doesBucketExist(buketName)) {
            // An existing bucket is only logged and keeps its current access setting. This method
            // needs aliyunOssClient to have been built by getAliyunOssClient first.
            log.info("仓库" + buketName + "已存在");
        } else {
            log.info("仓库不存在，新建仓库" + buketName);
            // 新建创建存储空间请求
            CreateBucketRequest createBucketRequest = new CreateBucketRequest(buketName);
            // 设置存储空间的访问权限为：公开读。
            createBucketRequest.setCannedACL(CannedAccessControlList.PublicRead);
            // The new bucket gets the PublicRead canned ACL, so its objects can be read without
            // credentials.
            aliyunOssClient.createBucket(createBucketRequest);
        }
    }

    /**
     * 腾讯云
     * 创建一个公开读的存储桶
     *
     * @param buketName  仓库名字
     */
    public static void createTencentOssBuket(String buketName) {
        // 创建存储空间。
        if (tencentyunOssClient.doesBucketExist(buketName)) {
            // As with the Aliyun variant, an existing bucket is only logged, and
            // getTencentyunOssClient must already have built tencentyunOssClient.
            log.info("仓库" + buketName + "已存在");
        } else {
            log.info("仓库不存在，新建仓库" + buketName);
            // 新建创建存储空间请求
            com.qcloud.cos.model.CreateBucketRequest createBucketRequest = new com.qcloud.cos.model.CreateBucketRequest(buketName);
            // 设置存储空间的访问权限为：公开读。
            createBucketRequest.setCannedAcl(com.qcloud.cos.model.CannedAccessControlList.PublicRead);
            // Created with PublicRead, so its objects are readable without credentials.
            tencentyunOssClient.createBucket(createBucketRequest);
        }
    }


}
