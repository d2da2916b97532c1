package capture;

public class BooleanHolder
{
    private boolean flag;

    public BooleanHolder(boolean flag) {
        this.flag = flag;
    }

    public boolean getFlag() {
        return flag;
    }
}
