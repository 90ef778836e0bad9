/*
 * Lists the storage choices, and each type string matches the bean name registered by the
 * corresponding provider config.
 */
package com.belralio.file.constants.enums;

public enum FileRequestTypeEnum {

    LOCAL("local", "使用本地存储"),
    ALIYUN("aliyun", "使用阿里云OSS服务"),
    QINIUYUN("qiniuyun", "使用七牛云OSS服务"),
    TENCENTYUN("tencentyun", "使用腾讯云OSS服务");

    private String type;

    private String description;

    /**
     * Matches on the constant name, not the type field, ignoring case: tencentyun or TencentYun
     * gives TENCENTYUN, while null or an unknown name throws IllegalArgumentException.
     */
    public static FileRequestTypeEnum getType(String value) {
        for (FileRequestTypeEnum type : FileRequestTypeEnum.values()) {
            if (type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Invalid FileRequestTypeEnum value: " + value);
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    FileRequestTypeEnum(String type, String description) {
        this.type = type;
        this.description = description;
    }
}
