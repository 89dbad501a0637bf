package sample;

/**
 * The declaration order sets the ordering used by RegTypeComparator.
 */
public enum RegType {
    rtInput, //read reg, for read only (for input values)
    rtHolding, //read reg, for r/w (for output values)
    rtCoil, //write reg one bit of 1 octet
    rtDiscrete
};
