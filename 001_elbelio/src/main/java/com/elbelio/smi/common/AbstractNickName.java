package com.elbelio.smi.common;

import java.util.Objects;

/**
 * The name the array keeps for one of its resources (an LDEV or a pool), identified by the
 * resource's number.
 */
public abstract class AbstractNickName extends AbstractBaseCommonObject {

    private static final long serialVersionUID = 1L;

    private final String deviceNumber;
    private volatile String nickname;

    protected AbstractNickName(String deviceNumber, String serialNum, String nickname) {
        super(serialNum);
        this.deviceNumber = deviceNumber;
        this.nickname = nickname;
    }

    /**
     * @return the resource's number as decimal text
     */
    public String getDeviceNumber() {
        return deviceNumber;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && Objects.equals(deviceNumber, ((AbstractNickName) obj).deviceNumber)
                && Objects.equals(nickname, ((AbstractNickName) obj).nickname);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(deviceNumber);
    }

    @Override
    public String toString() {
        return "[" + getSerialNumber() + ", " + deviceNumber + "=" + nickname + "]";
    }
}
