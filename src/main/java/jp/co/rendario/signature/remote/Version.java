/*
 * Holds the package's version string as a single public constant.
 */
package jp.co.rendario.signature.remote;

class Version {

    /**
     * 本パッケージのバージョン
     */
    public static final String VALUE = "3.0.0";

}
