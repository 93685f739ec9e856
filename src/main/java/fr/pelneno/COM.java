package fr.pelneno;

/**
 * Numéro d'un port série (COM1 => 1), trié par numéro
 */
public class COM implements Comparable<COM> {

    public int no;

    public COM(int no) {
        this.no = no;
    }

    public int getNo() {
        return this.no;
    }

    @Override
    public int compareTo(COM autre) {
        return Integer.compare(this.no, autre.no);
    }
}
