package registration;

/**
 * Tells whether the native camera module must not register: so when a module that its workflow
 * starts (the permissions screen, the cropper) is not on the class path.
 */
public final class FeatureRegistrationGuard {

    private FeatureRegistrationGuard() {
    }

    public static boolean shouldSkipRegistration() {
        try {
            Class.forName("com.torvenor.torvenor_permissions.PermissionsActivity");
            Class.forName("com.torvenor.digioimageprocess.cropper.CropImage");
            return false;
        } catch (ClassNotFoundException e) {
            return true;
        }
    }
}
