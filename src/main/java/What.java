/**
 * Prints two identification strings, each after the same marker, to standard output when run.
 */
public class What {

  public static void main(String[] args) {
    System.out.println("@(#)"+"/repo/catg2ci/workspace/PM_Delivery/pm_fwk/iwas1/pmfBl/cppPmApplicationBl/catPmApplicationLmU/build rbsCatoamPmLm jvm ${view}"+"\n"
        +"@(#)"+"CXC1737810/25 R13S 2016-04-18 10:52:31 CEST 00000000-00000000-0000"+"\n");
  }

}
