package com.jieli.jl_http.interfaces;

import com.jieli.jl_http.bean.LicenseResponse;
import com.jieli.jl_http.bean.UpgradeResponse;

/**
 * 安全认证功能接口
 *
 */
public abstract class ClientFunc {

    /**
     * 实时获取升级文件
     *
     * @param platform iOS|Android|firmware
     * @param version  版本号小写
     * @param listener 升级文件列表
     */
    public void queryUpgradeFile(String platform, String version, IActionListener<UpgradeResponse[]> listener) {

    }

    /**
     * 固件查询在服务器上的LICENSE。
     *
     * @param jl_license 固件上的license
     * @param listener   返回服务器上的license
     */
    public void checkDeviceLicense(String jl_license, IActionListener<String> listener) {

    }


    /**
     * 服务器验证 LICENSE的合法性
     *
     * @param license                           固件License
     * @param token                             端取得的token
     * @param listener                          提供数据给端，并进行验证
     */
    public void gainRealLicense(String license, String token, IActionListener<LicenseResponse> listener) {

    }

    /**
     * 若端发现固件生成的license与服务器返回的license不匹配，需要通知服务器
     *
     * @param jl_license         固件上的license
     * @param jl_license_token   服务器生成的token
     * @param device_save_license 端保存的license
     * @param service_gen_license 服务器返回给端的license
     * @param listener            app提示的信息
     */
    public void notifyServerLicenseNotMatch(String jl_license, String jl_license_token,
                                            String device_save_license, String service_gen_license, IActionListener<String> listener) {

    }
}
