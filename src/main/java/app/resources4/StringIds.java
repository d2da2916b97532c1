package app.resources4;

/**
 * Holds string resource ids. Because the fields are not final, the compiler does not inline them,
 * and callers see any value assigned later.
 */
public abstract class StringIds
{
    public static int stringIdUpperA = 2132018567;
    public static int stringIdUpperB = 2132018732;
    public static int stringIdUpperC = 2132018733;
    public static int stringIdUpperD = 2132019239;
    public static int stringIdUpperE = 2132019352;
    public static int stringIdA = 2132017194;
    public static int stringIdB = 2132017196;
    public static int stringIdC = 2132017198;
    public static int stringIdD = 2132017200;
    public static int stringIdE = 2132017474;
    public static int stringIdF = 2132017579;
    public static int stringIdG = 2132017580;
    public static int stringIdH = 2132017623;
    public static int stringIdI = 2132017930;
    public static int stringIdJ = 2132017933;
    public static int stringIdK = 2132017934;
    public static int stringIdL = 2132017935;
    public static int stringIdM = 2132017937;
    public static int stringIdN = 2132017939;
    public static int stringIdO = 2132017940;
    public static int stringIdP = 2132017942;
    public static int stringIdQ = 2132017944;
    public static int stringIdR = 2132018118;
    public static int stringIdS = 2132018119;
    public static int stringIdT = 2132018207;
    public static int stringIdU = 2132018338;
    public static int stringIdV = 2132018342;
    public static int stringIdW = 2132018345;
    public static int stringIdX = 2132018367;
    public static int stringIdY = 2132018468;
    public static int stringIdZ = 2132018508;
}
