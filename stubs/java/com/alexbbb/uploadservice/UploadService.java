// Stand-in for the android-upload-service library (com.alexbbb:uploadservice), which no registry
// serves. Only the member the app uses is here: the namespace ObneraApplication sets at start.
package com.alexbbb.uploadservice;

public class UploadService {

    public static String NAMESPACE;
}
