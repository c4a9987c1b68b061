package com.huawei.kmc.entity;

/**
 * 功能描述：KMC Ksf密钥材料文件导入配置项
 *
 */
public class KmcImportCfg {
    /**
     * 为导入的密钥文件名
     */
    private String importKsfName;

    /**
     * domainId；一个可以定义的值，可定义的值为0到1023中的任意一个值，其中2056的含义为缺省的domainId
     */
    private int domainId;

    /**
     * 密钥加载模式，增量加载or全量覆盖
     */
    private int importMode;

    /**
     * 功能描述：构造KmcImportCfg对象
     *
     * @param fileName ksf文件
     * @param domainId domainId
     */
    public KmcImportCfg(String fileName, int domainId) {
        this.importKsfName = fileName;
        // New configs always start in append (incremental) mode, and setImportMode is the only way
        // to change it.
        this.importMode = KmcImportMode.IMPORT_APPAND.getValue();
        this.domainId = domainId;
    }

    /**
     * 功能描述：构造KmcImportCfg对象
     *
     * @param fileName ksf文件
     */
    public KmcImportCfg(String fileName) {
        // Uses domain 2056, which both validity checks accept alongside 0 to 1023.
        this(fileName, 2056);
    }

    /**
     * 获取导入密钥的文件名
     *
     * @return 返回文件名
     */
    public String getImportKsfName() {
        return importKsfName;
    }

    /**
     * 设置导入密钥的文件名
     *
     * @param importKsfName 文件名
     */
    public void setImportKsfName(String importKsfName) {
        this.importKsfName = importKsfName;
    }

    /**
     * 获取domainId
     *
     * @return 返回domainId
     */
    public int getDomainId() {
        return domainId;
    }

    /**
     * 设置domainId
     *
     * @param domainId domainId
     */
    public void setDomainId(int domainId) {
        this.domainId = domainId;
    }

    /**
     * 获取导入模式，增量or覆盖
     *
     * @return 返回导入模式
     */
    public int getImportMode() {
        return importMode;
    }

    /**
     * 设置导入模式
     *
     * @param importMode 导入模式
     */
    public void setImportMode(KmcImportMode importMode) {
        this.importMode = importMode.getValue();
    }

    /**
     * 校验配置项的合法性
     *
     * @return 返回校验结果
     */
    public boolean isValidConfig() {
        if (importKsfName == null) {
            return false;
        }

        // The name must be non-null, then the domain must be exactly 2056 or within 0..1023
        // inclusive. For example, 1023 passes while 1024 and -1 fail.
        return domainId == 2056 || (domainId >= 0 && domainId < 1024);
    }

    /**
     * 校验用户指定域id的合法性
     *
     * @return 返回校验结果
     */
    public boolean isValidConfigExceptKsfName() {
        // Applies the same domain rule as isValidConfig but ignores the file name, so it can pass
        // while the name is still null.
        return domainId == 2056 || (domainId >= 0 && domainId < 1024);
    }
}
