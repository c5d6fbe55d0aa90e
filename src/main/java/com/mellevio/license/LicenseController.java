/*
 * Registers a product installation with a remote server and checks the resulting license locally.
 * A per-machine local ID is kept in the Windows registry through install4j's WinRegistry. The
 * seven-argument onlineRegister posts that ID with the serial number and contact details as JSON,
 * decrypts the "text" field of a 200 reply with EncryptionUtil, and keeps the still-encrypted text
 * in licenseStr. saveRegInfo can write that string to reg.info, which checkLicenseFileStatus later
 * decrypts and matches against the local ID. Both license checks record the decoded serial in the
 * static serialNumber, and parseKey reads option values from the same encrypted string.
 */
package com.mellevio.license;

import com.google.gson.Gson;
import com.install4j.api.windows.RegistryRoot;
import com.install4j.api.windows.WinRegistry;
import com.jsoniter.JsonIterator;
import com.jsoniter.any.Any;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;

public class LicenseController {

    public static final int ONLINEREG_SUCC = 11;
    public static final int ONLINEREG_FAIL_SN_HAD_USED_TWO = 12;
    public static final int ONLINEREG_FAIL_SN_INVALID = 13;
    public static final int ONLINEREG_FAIL_OTHERS = 14;

    /**
     * Read once, when the class loads, from the registration.server system property, so the
     * property must be set before the class is first used. The field is public and non-final, so
     * code may also reassign it later.
     */
    public static String REGISTRATION_SERVER = System.getProperty("registration.server", "https://registration-server.example");

    /**
     * Gives the base server plus /offline for any productID; onlineRegister(String) builds the
     * same URL inline.
     */
    public static String getOfflineRegisterSeverURL(int productID) {
        return REGISTRATION_SERVER + "/offline";
    }

    /**
     * Used by the seven-argument onlineRegister; like the offline helper, its result depends only
     * on REGISTRATION_SERVER.
     */
    public static String getRegisterSeverURL(int productID) {
        return REGISTRATION_SERVER + "/registration";
    }

    /**
     * Holds the encrypted "text" from a successful online registration, not the decrypted JSON;
     * parseKey and EncryptionUtil.decrypt take it in that form.
     */
    private String licenseStr = null;
    /**
     * Shared by every caller: checkLicenseFileStatus and checkLicenseStatus overwrite it with the
     * decrypted "sn" field whenever a license is active and its local ID matches.
     */
    public static  String serialNumber = null;

    public String getLicenseStr() {
        return licenseStr;
    }

    public void setLicenseStr(String licenseStr) {
        this.licenseStr = licenseStr;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    /**
     * Set only when the server answers with a non-200 status (from its "err" field) or when the
     * decrypted product_id is 1 or less. An inactive license or an exception leaves the previous
     * value, which starts as null.
     */
    private String errMsg = null;

    private final static String IDRoot = "SOFTWARE\\longstram\\#ouDSV\\lc";

    /**
     * Creates the key if it is missing, then stores localID under softwareNode. If a 19-character
     * value such as 1111-1111-3333-1111 is already stored there, that value is kept and localID is
     * discarded. Returns false only when creating the key or writing the value fails.
     */
    public static boolean saveLocalIDToRegedit(String localID, String softwareNode) {

        //check registry value
        if (!WinRegistry.keyExists(RegistryRoot.HKEY_LOCAL_MACHINE, IDRoot)
                && !WinRegistry.createKey(RegistryRoot.HKEY_LOCAL_MACHINE, IDRoot)) {
            return false;
        }

        String id = getLocalIDFromRegedit(softwareNode);
        if (id != null && id.length() == 19) {
            return true;
        }

        if (!WinRegistry.setValue(RegistryRoot.HKEY_LOCAL_MACHINE, IDRoot, softwareNode, localID)) {
            return false;
        }
        return true;
    }

    /**
     * Uses the default node name snewID, which is the same node getLocalIDFromRegedit() reads.
     */
    public static boolean saveLocalIDToRegedit(String localID) {
        return saveLocalIDToRegedit(localID, "snewID");
    }

    public static String getLocalIDFromRegedit(String softwareNode) {
        return (String) WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE, IDRoot, softwareNode);
    }

    public static String getLocalIDFromRegedit() {
        return getLocalIDFromRegedit("snewID");
    }

    /**
     * @param localID      localID
     * @param serialNumber serialNumber
     * @param email        email
     * @param company      company
     * @param username     username
     * @param addr         addr
     */
    public boolean onlineRegister(int productID, String localID, String serialNumber, String email, String company, String username, String addr) {

        // Returns true only when the server replies 200 and the decrypted payload has active true
        // and a product_id above 1; only then does licenseStr receive the encrypted license. Gson
        // writes the RegistrationInfo field names as the JSON keys.
        Gson gson = new Gson();
        // By default Gson leaves null fields out of its output, so mapping null to an empty string
        // keeps addr in the request.
        if (addr == null) {
            addr = "";
        }
        RegistrationInfo info = new RegistrationInfo(String.valueOf(productID), localID, serialNumber, email, company, username, addr);
        System.out.println(gson.toJson(info));
        String json = gson.toJson(info);

        // 如果目标服务器上的关联的证书不是知名的证书签发机构颁发的证书，就定制SSLContext时，加载信任自己的密钥库时，需要添加对目标服务器完全信任，这样才能设定SSLConnectionSocketFactory
        CloseableHttpClient httpClient = null;
        SSLContextBuilder builder = new SSLContextBuilder();
        try {
            // 全部信任，这里最好根据使用的接口的域名，对证书域名进行判断，否则信任所有证书是很危险的
            builder.loadTrustMaterial(null, new TrustSelfSignedStrategy());
            SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(builder.build(),
                    SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
            httpClient = HttpClients.custom().setSSLSocketFactory(sslsf).build();
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(LicenseController.class.getName()).log(Level.SEVERE, null, ex);
        } catch (KeyStoreException ex) {
            Logger.getLogger(LicenseController.class.getName()).log(Level.SEVERE, null, ex);
        } catch (KeyManagementException ex) {
            Logger.getLogger(LicenseController.class.getName()).log(Level.SEVERE, null, ex);
        }

        try {
            // 创建post请求对象
            HttpPost request = new HttpPost(getRegisterSeverURL(productID));
            // 设置发送的参数
            StringEntity params = new StringEntity(json, "utf-8");
            request.addHeader("content-type", "application/json;charset=UTF-8");
            request.setEntity(params);

            // Any exception thrown from here on is printed by the catch below, and the method then
            // returns false.
            CloseableHttpResponse res = httpClient.execute(request);
            if (res == null) {
                return false;
            }
            System.out.println("status code = " + res.getStatusLine().getStatusCode());

            int code = res.getStatusLine().getStatusCode();
            InputStream inputStream = res.getEntity().getContent();
            BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));

            String line = "";
            StringBuffer resultString = new StringBuffer();
            // Lines are appended without separators, so the body is parsed as one JSON document
            // with its line breaks dropped.
            while ((line = rd.readLine()) != null) {
                resultString.append(line);
            }
            if (code == 200) {
                // The "text" field carries the encrypted license, and decrypting it yields JSON
                // with the active and product_id fields.
                String pzstring = JsonIterator.deserialize(resultString.toString()).toString("text");
                String result = EncryptionUtil.decrypt(pzstring.toString());
                System.out.println(result);

                boolean active = JsonIterator.deserialize(result).toBoolean("active");
                int product_id = JsonIterator.deserialize(result).toInt("product_id");
                // For example, product_id 3 with active true stores the license and returns true.
                // Product_id 1 sets "Product id error". Product_id 3 with active false returns
                // false and leaves errMsg unchanged.
                if (product_id > 1) {
                    if (active) {
                        this.licenseStr = pzstring;
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    this.errMsg = "Product id error";
                    return false;
                }
            } else {
                String error = JsonIterator.deserialize(resultString.toString()).toString("err");
                this.errMsg = error;
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                httpClient.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    public boolean onlineRegister(String json) {
        // Posts an already built JSON body to /offline with a default client, which uses the JVM's
        // standard certificate checks. Returns true only for a 200 reply whose decrypted "text"
        // has active true. Unlike the other overload, it stores nothing in licenseStr or errMsg.
        CloseableHttpClient httpClient = HttpClientBuilder.create().build();

        try {
            // 创建post请求对象   Registration
            HttpPost request = new HttpPost(REGISTRATION_SERVER + "/offline");
            // 设置发送的参数
            StringEntity params = new StringEntity(json, "utf-8");
            request.addHeader("content-type", "application/json;charset=UTF-8");
            request.setEntity(params);

            CloseableHttpResponse res = httpClient.execute(request);
            if (res == null) {
                return false;
            }
            System.out.println("status code = " + res.getStatusLine().getStatusCode());

            int code = res.getStatusLine().getStatusCode();
            InputStream inputStream = res.getEntity().getContent();
            BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));

            String line = "";
            StringBuffer resultString = new StringBuffer();
            while ((line = rd.readLine()) != null) {
                resultString.append(line);
            }
            if (code == 200) {
                String pzstring = JsonIterator.deserialize(resultString.toString()).toString("text");
                String result = EncryptionUtil.decrypt(pzstring.toString());
                System.out.println(result);

                boolean active = JsonIterator.deserialize(result).toBoolean("active");
                JsonIterator.deserialize(result).toString("localid");

                if (active) {
                    return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                httpClient.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Validates what saveRegInfo wrote. Reads only the first line of reg.info from the working
     * directory, decrypts it, and requires active true and a localid equal to localID. Any
     * exception, including a missing file, returns false.
     */
    public static final boolean checkLicenseFileStatus(String localID) {
        //check local license file
        try {
            FileReader fr = new FileReader("reg.info");   //创建FileReader对象，用来读取字符流
            BufferedReader br = new BufferedReader(fr);     //缓冲指定文件的输入
            String tmp = br.readLine();
            String result = EncryptionUtil.decrypt(tmp);
            System.out.println(result);
            boolean active = JsonIterator.deserialize(result).toBoolean("active");
            String localID1 = JsonIterator.deserialize(result).toString("localid");
            int trial = JsonIterator.deserialize(result).toInt("trial");
            if (active && localID1.equals(localID)) {
                // serialNumber is recorded before the trial check, so an expired trial license
                // still updates it even though the method returns false.
                serialNumber = JsonIterator.deserialize(result).toString("sn");
                if (trial == 1) {
                    long createTime = JsonIterator.deserialize(result).toLong("time");
                    // 30 days
                    if ((System.currentTimeMillis() - createTime) / 1000 - 2592000 <= 0) {
                        return true;
                    } else {
                        return false;
                    }
                }
                return true;
            } else {
                return false;
            }
        } catch (FileNotFoundException ex) {
            return false;
        } catch (IOException ex) {
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Applies the same active and local ID test as checkLicenseFileStatus to a string held in
     * memory, such as licenseStr, without the trial expiry rule.
     */
    public static final boolean checkLicenseStatus(String localID, String regStr) {
        //check the given license string
        try {
            String result = EncryptionUtil.decrypt(regStr);
            boolean active = JsonIterator.deserialize(result).toBoolean("active");
            String localID1 = JsonIterator.deserialize(result).toString("localid");
            if (active && localID1.equals(localID)) {
                serialNumber = JsonIterator.deserialize(result).toString("sn");
                return true;
            } else {
                return false;
            }
        } catch (FileNotFoundException ex) {
            return false;
        } catch (IOException ex) {
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Overwrites reg.info in the working directory. checkLicenseFileStatus reads only its first
     * line, so info should be a single line such as licenseStr. A write failure is printed and not
     * reported to the caller.
     */
    public static void saveRegInfo(String info) {
        String regfileName = "reg.info";
        try {
            FileWriter fileWriter = new FileWriter(regfileName);
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write(info);
            bufferedWriter.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Request body for the online registration. Gson serializes the private fields by name, so
     * renaming a field changes the JSON key the server receives; toString is only for display.
     */
    private class RegistrationInfo {

        private String localid = null;

        public String getLocalid() {
            return localid;
        }

        public void setLocalid(String localid) {
            this.localid = localid;
        }

        public String getSn() {
            return sn;
        }

        public void setSn(String sn) {
            this.sn = sn;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getCompany() {
            return company;
        }

        public void setCompany(String company) {
            this.company = company;
        }

        public String getUser() {
            return user;
        }

        public void setUser(String user) {
            this.user = user;
        }

        public String getAddr() {
            return addr;
        }

        public void setAddr(String addr) {
            this.addr = addr;
        }

        public String getProductid() {
            return productid;
        }

        public void setProductid(String productid) {
            this.productid = productid;
        }

        private String sn = null;
        private String email = null;

        private String company = null;
        private String user = null;
        private String addr = null;
        private String productid = null;

        /**
         * productid is a String, so a product ID of 3 is sent quoted as "3".
         */
        public RegistrationInfo(String productid, String localid, String sn, String email, String company, String user, String addr) {
            this.productid = productid;
            this.localid = localid;
            this.sn = sn;
            this.email = email;
            this.company = company;
            this.user = user;
            this.addr = addr;
        }

        @Override
        public String toString() {
            return "RegistrationInfo{"
                    + "productid=" + productid
                    + ",localid=" + localid
                    + ",sn=" + sn
                    + ",email=" + email
                    + ",company=" + company
                    + ",user=" + user
                    + ",addr=" + addr + "}";
        }
    }

    /**
     * Manual check against the configured server using fixed sample values. On success it prints
     * the encrypted license, its decrypted JSON and the max_channel option.
     */
    public static void main(String[] args) {
        LicenseController lc = new LicenseController();
        boolean status = lc.onlineRegister(3, "1111-1111-3333-1111", "0000-0000-0000-0000", "tester@mail.example", "st", "ddd", "cm addr");
        System.out.println(status);
        if (!status) {
            System.err.println(lc.getErrMsg());
        } else {
            System.out.println(lc.getLicenseStr());
            try {
                System.out.println(EncryptionUtil.decrypt(lc.getLicenseStr()));
                System.out.println(LicenseController.parseKey(lc.getLicenseStr(), "max_channel"));

            } catch (Exception ex) {
                Logger.getLogger(LicenseController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    

    /**
     * Decrypts licenseStr, scans its "opts" array for the first element whose "key" equals key,
     * and returns that element's "value" as a string. For example, opts
     * [{"key":"max_channel","value":8}] with key max_channel gives "8". An empty array, no match,
     * or any exception during decryption or parsing yields null.
     */
    public static String parseKey(String licenseStr, String key) {
        try {
            String result = EncryptionUtil.decrypt(licenseStr);
            System.out.println(result);
            List<Any> array = JsonIterator.deserialize(result).get("opts").asList();
            if (array.size() > 0) {
                for (Any tmp : array) {
                    if (tmp.get("key").toString().equals(key)) {
                        return tmp.get("value").toString();
                    }
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;

        }
        return null;
    }
}
