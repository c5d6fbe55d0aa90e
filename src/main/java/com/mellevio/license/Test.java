/*
 * Runs parseKey on a fixed encrypted license string and prints the max_channel value, or null.
 */
package com.mellevio.license;

public class Test {

    public static void main(String[] args) {
        String lcStr = "9f1524cf31e428a54a3ac2cfb47e70d0d805703f08d7df0dbcad2dee40f3ed37563abf04eab4cb2c09974742975654c80dba848a9430b5434d001d4850a3801af20fd8a607599542ca19b7328d9050958f3ef58c820f2c08c4b1d49183dab23b097127b0f43837dd99af391f9be257ba563d4bb5d3857dea1ea1ebb35ed6e64b31a0b874410516ecd3e0081aa7c01360cff3f010bea3c4854622dc48014070e5df5f668ae17d973154c3776bd02ce9a2c354fd27aaf0cf2783fe9203d058b34a50b83b096f4d973b03f1fcc351c0d081e1198b1d17398a4aabb35fce04e682bd";
        
        // Prints null whenever decryption fails or no max_channel option exists.
        System.out.println(LicenseController.parseKey(lcStr,"max_channel"));
    }
}
