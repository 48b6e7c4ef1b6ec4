public class MakeData { public static void main(String[] a) {} }
