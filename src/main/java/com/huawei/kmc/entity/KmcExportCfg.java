package com.huawei.kmc.entity;

/**
 * 功能描述：KMC Ksf密钥材料文件导出配置项
 */
public class KmcExportCfg {
    /**
     * 导出的密钥文件名
     */
    private final String exportKsfName;

    /**
     * domainId；0到1023中的任意一个值，2056表示全部域
     */
    private final int domainId;

    /**
     * 功能描述：构造KmcExportCfg对象
     *
     * @param fileName ksf文件
     * @param domainId domainId
     */
    public KmcExportCfg(String fileName, int domainId) {
        this.exportKsfName = fileName;
        this.domainId = domainId;
    }

    /**
     * 功能描述：构造KmcExportCfg对象，导出全部域
     *
     * @param fileName ksf文件
     */
    public KmcExportCfg(String fileName) {
        this(fileName, 2056);
    }

    /**
     * 校验配置项的合法性
     *
     * @return 返回校验结果
     */
    public boolean isValidConfig() {
        if (exportKsfName == null || exportKsfName.isEmpty()) {
            return false;
        }
        return domainId == 2056 || (domainId >= 0 && domainId < 1024);
    }
}
