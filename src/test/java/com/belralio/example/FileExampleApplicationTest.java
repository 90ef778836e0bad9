/*
 * Checks two things: that the factory hands out the backend class for each FileRequestTypeEnum
 * value, and how type names from the URL are parsed. Names are matched case-insensitively, and
 * unknown names or null are rejected with IllegalArgumentException.
 */
package com.belralio.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.belralio.file.constants.enums.FileRequestTypeEnum;
import com.belralio.file.request.impl.AliyunFileRequest;
import com.belralio.file.request.impl.LocalFileRequest;
import com.belralio.file.request.impl.QiniuyunFileRequest;
import com.belralio.file.request.impl.TencentyunFileRequest;

import org.junit.jupiter.api.Test;

/**
 * Extending the support class boots the example application, since the factory's backends come
 * from that context.
 */
class FileExampleApplicationTest extends ExampleTestSupport {

    @Test
    void factoryHandsOutEachBackendByItsTypeName() {
        assertThat(request(FileRequestTypeEnum.LOCAL)).isInstanceOf(LocalFileRequest.class);
        assertThat(request(FileRequestTypeEnum.ALIYUN)).isInstanceOf(AliyunFileRequest.class);
        assertThat(request(FileRequestTypeEnum.QINIUYUN)).isInstanceOf(QiniuyunFileRequest.class);
        assertThat(request(FileRequestTypeEnum.TENCENTYUN)).isInstanceOf(TencentyunFileRequest.class);
    }

    @Test
    void typeNameMatchesInAnyCaseAndRejectsUnknownOrNull() {
        // Mixed case such as "QiniuYun" resolves, so the {type} path segment need not be upper
        // case.
        assertThat(FileRequestTypeEnum.getType("QiniuYun")).isEqualTo(FileRequestTypeEnum.QINIUYUN);
        assertThatThrownBy(() -> FileRequestTypeEnum.getType("ftp")).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> FileRequestTypeEnum.getType(null)).isInstanceOf(IllegalArgumentException.class);
    }
}
