/*
 * Checks a license that is bound to one machine and limited in time, then exposes the parsed
 * details. LicenseCheckUuid takes a license string, or reads the first line of the formal or trial
 * file under /opt/lsblj/license when it is given "". It reverses a byte shift with CaesarDecrypt,
 * splits the result into five ';' fields and stores them in the instance fields. The license
 * expires days × 86400 seconds after its start, and its UUID must equal either a fixed test value
 * or the UUID that dmidecode reports for this machine. The LicenseGet getters return meaningful
 * values only after LicenseCheckUuid has parsed a license.
 */
package com.tellavo.blj.license;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class License {
    private String uuid;
    private String name;
    private long devices;
    private long days;
    /**
     * Both values are Unix seconds; TimestampEnd is derived from the start and days in
     * LicenseCheckUuid.
     */
    private long TimestampStart;
    private long TimestampEnd;
    
    public boolean FileExist(String file){
        File f = new File(file);
        if (f.exists()){
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Returns true when the file is created and also when anything already exists at the path;
     * returns false only when creation reports failure or throws.
     */
    public boolean FileCreate(String file){
        if (FileExist(file)){
            System.out.println("file"+file+" exist");
            return true;
        }else {
            File f = new File(file);
            try { 
                if (f.createNewFile()){
                    return true;
                }
                System.out.println("create "+file+" fail");
            } catch (IOException e) {  
				e.printStackTrace();  
			}
        }
        return false;
    }
    
    /**
     * Any existing entry counts as success, even a regular file; mkdirs also creates missing
     * parent directories.
     */
    public boolean PathCreate(String path){
        if (FileExist(path)){
            return true;
        } else {  
            File d = new File(path);  
            if (d.mkdirs()){
                return true;
            }
            System.out.println("mkdir "+path+" fail");
        }
        return false;
    }
    
    public void WriteToFile(String file, String cnt){
        try {  
            File f = new File(file);  
            // Without append mode, FileWriter truncates existing contents and writes in the
            // platform default charset.
            FileWriter fileWriter = new FileWriter(f);
            fileWriter.write(cnt);  
            fileWriter.close();  
        } catch (IOException e) {  
			e.printStackTrace();  
		}
    }
    
    /**
     * Returns only the first line, decoded as UTF-8. A missing path, an empty file or any
     * exception all yield "", which LicenseCheckUuid then rejects as a field-count error.
     */
    public String ReadFromFile(String file){
        try {
                File f = new File(file);
                if (f.isFile() && f.exists()){
                    InputStreamReader read = new InputStreamReader(new FileInputStream(f), "utf-8");
                    BufferedReader bufferedReader = new BufferedReader(read);
                    String lineTxt = null;
                    if ((lineTxt = bufferedReader.readLine()) != null){
                        read.close();
                        return lineTxt;
                    }
                    read.close();
                } else {
                    System.out.println(file+" not exist");
                }
        } catch (Exception e) {
			e.printStackTrace();
                }
        return "";
    }
    
    public String UseLicenseFormalFile(){
        return ReadFromFile("/opt/lsblj/license/license");
    }
    
    public String UseLicenseTrialFile(){
        return ReadFromFile("/opt/lsblj/license/licensetrial");
    }
    
    public String GetCurrentTimestr(){
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return sdf.format(date);
    }
    
    /**
     * Milliseconds since the epoch, divided down to whole seconds and cast to int.
     */
    public int GetCurrentTimestamp(){
        Date date = new Date();
        return (int)(date.getTime()/1000);
    }
    
    public String TimestampToTimestr(long ts){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // ts is in seconds, so it is scaled to milliseconds before formatting in the default time
        // zone.
        return sdf.format(new Date(ts * 1000));
    }
    
    public String TimestampToHuman(long ts){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new Date(ts * 1000));
    }
    
    /**
     * Parses the 14-digit form in the default time zone and returns whole seconds as an int.
     */
    public int TimestrToTimestamp(String s){
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = null;  
        try {  
            date = format.parse(s);  
        } catch(Exception e) {  
            e.printStackTrace();  
        }
        return  (int)(date.getTime()/1000);
    }
    
    // XOR each character with 0x38
    static String hanziDecrypt(String str){
        StringBuffer str2 = new StringBuffer();
 
        for(int i = 0; i < str.length(); i++){
            // XOR undoes itself, so applying this twice restores the input; 0x38 touches only the
            // low byte, so each character stays in its 256-code-point block.
            char c = (char) ((int)str.charAt(i) ^ 0x38);
            str2.append(c);
        }
        return str2.toString();
    }
    
    // Shifts each byte back by 3 within the range 35..125, wrapping around
    private static String CaesarDecrypt(String str) {
        // cs[j] holds 35 + j, so cs[2] is 37 and cs[3] is 38; the loop below reads only those two
        // entries.
        byte[] cs = new byte[92];
        for (int i = 35,j = 0; i <= 125; i++,j++) {
            if (j >= 91)
                break;
            cs[j] = (byte) i;
        }
        byte[] strB = str.getBytes(Charset.forName("UTF-8"));
        int n = strB.length;
        for (int i = 0; i < n; i++) {
            // For example, byte 38 ('&') becomes 35 ('#'), while 35 takes the second branch and
            // becomes 123 ('{'), so values wrap within 35..125. Bytes outside that range pass
            // through unchanged, including the negative bytes of multi-byte UTF-8 characters.
            if (strB[i] >= cs[3] && strB[i] <= 0x7d) {
                strB[i] -= 3;
            } else if (strB[i] >= 0x23 && strB[i] <= cs[2]) {
                strB[i] += 88;
            }
        }
        // The bytes are decoded with the platform default charset.
        return new String(strB);
    }
    
    public String LicenseGetUuid() {
        String uuid = null;
        try {  
            List<String> cmds = new ArrayList<String>();      
            cmds.add("sh");      
            cmds.add("-c");      
            // Running through sh lets the pipe work; redirectErrorStream merges any error text
            // into the one stream that is read.
            cmds.add("dmidecode | grep UUID");      
            ProcessBuilder pb = new ProcessBuilder(cmds);      
            Process p = pb.redirectErrorStream(true).start();      
            p.waitFor();  
            InputStream is = p.getInputStream();      
            BufferedReader br = new BufferedReader(new InputStreamReader(is));      
            // Whitespace is removed first, so "UUID: ab-cd" becomes "UUID:ab-cd" and then "ab-cd".
            // With no output, readLine gives null, the exception is printed and null is returned.
            uuid = br.readLine().replaceAll("\\s*", "");
            if (uuid.indexOf(":") > 0){
                uuid = uuid.substring(uuid.indexOf(":")+1).trim();
            }
        } catch (Exception e) { 
                e.printStackTrace();  
        }
        return uuid;
    }
    
    /**
     * Unlike ReadFromFile, this returns null rather than "" when the file is missing or
     * unreadable, and it uses the default charset.
     */
    public String LicenseGetFromFile(String file){
        FileReader reader = null;
        String l = null;
        try {
                reader = new FileReader(file);
                BufferedReader br = new BufferedReader(reader);
                l = br.readLine();
                br.close();
                reader.close();
        } catch (FileNotFoundException e) {
                e.printStackTrace();
        } catch (IOException e) {
                e.printStackTrace();
        }
        return l;
    }
    
    public boolean LicenseCheckUuid(String str){
        PathCreate("/opt/lsblj/license/");
        if ("".equals(str)){
            // The formal file takes precedence when both files exist.
            if (FileExist("/opt/lsblj/license/license")){
                str = UseLicenseFormalFile();
            }else if(FileExist("/opt/lsblj/license/licensetrial")){
                str = UseLicenseTrialFile();
            }else {
                System.out.println("License is empty");
                return false;
            }
        }
        // Decrypted license: uuid;name;devices;days;start timestamp
        String dec;
        dec = CaesarDecrypt(str);
        String[] ss;
        ss = dec.split(";");
        // Any field count other than five is rejected here, before any field is assigned.
        if (ss.length != 5){
            System.out.println("License param error, "+ss.length);
            return false;
        }
        // Fields are set before the UUID and expiry checks, so the getters reflect this license
        // even when false is returned. A non-numeric or out-of-int-range number throws
        // NumberFormatException out of this method.
        uuid = ss[0];
        name = hanziDecrypt(ss[1]);
        devices = Integer.parseInt(ss[2]);
        days = Integer.parseInt(ss[3]);
        TimestampStart = Integer.parseInt(ss[4]);
        // days is a long, so the product is computed in long; for example, 30 days adds 2,592,000
        // seconds.
        TimestampEnd = TimestampStart + days * 24 * 3600;
        String uuidLocal = LicenseGetUuid();
        int currentTimestamp = GetCurrentTimestamp();
        // The fixed test UUID skips the machine match and checks only expiry. A license counts as
        // expired from exactly TimestampEnd onward.
        if (uuid.compareTo("UUID:TellavoBLJLicenseForTest") == 0){
            if (currentTimestamp >= TimestampEnd){
                System.out.println("Trial License has expired");
                return false;
            }
        }else if (uuid.compareTo(uuidLocal) == 0){
            if (currentTimestamp >= TimestampEnd){
                System.out.println("License has expired");
                return false;
            }
        }else{
            System.out.println("License UUID error");
            return false;
        }
        return true;
    }

    public String LicenseGetName(){
        return name;
    }
    
    public long LicenseGetDevices(){
        return devices;
    }
    
    /**
     * Before a successful parse, TimestampEnd is 0, so this formats the epoch.
     */
    public String LicenseGetEndTimestr(){
        return TimestampToTimestr(TimestampEnd);
    }
    
    public String LicenseGetTimestampToHuman(){
        return TimestampToHuman(TimestampEnd);
    }
    
    /**
     * Unix seconds; stays 0 until LicenseCheckUuid has parsed a license.
     */
    public long LicenseGetEndTimestamp(){
        return TimestampEnd;
    }
}
