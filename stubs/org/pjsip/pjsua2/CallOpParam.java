/* Stand-in for pjsua2 (pjsip's Java binding, served by no registry): the status code an answer or hangup sends. */
package org.pjsip.pjsua2;

public class CallOpParam {
    private pjsip_status_code statusCode;

    public CallOpParam() {
    }

    /**
     * The flag is ignored here; pjsua2 loads the default call settings when it is true.
     */
    public CallOpParam(boolean useDefaultCallSetting) {
    }

    public pjsip_status_code getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(pjsip_status_code statusCode) {
        this.statusCode = statusCode;
    }
}
