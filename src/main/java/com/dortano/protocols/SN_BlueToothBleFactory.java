/*
 * Chooses how to wire up a connected BLE device and parse its bytes, based on the numeric id of
 * one shared protocol version. getInstance creates the single factory and records the version;
 * later calls return the same object and ignore their argument, so setProtocolVersion is the way
 * to switch versions afterwards. findServeAndConnectWithType walks the GATT services that the
 * SN_BluetoothLeConnection singleton reports for its device address. It registers write
 * characteristics with that connection and requests notifications or indications. For id 2 it also
 * records services in serviceMap, which sendCommand later uses to pick a write characteristic.
 * Incoming bytes go one at a time through parserDatas to the parser chosen by the same id.
 */
package com.dortano.protocols;

import com.dortano.bluetoothle.BleGattCharacteristic;
import com.dortano.bluetoothle.BleGattService;
import com.dortano.bluetoothle.SN_BluetoothLeConnection;
import com.dortano.protocols.trividia.TrividiaCharacteristics;
import com.dortano.protocols.trividia.TrividiaServiceEnum;
import com.dortano.services.SN_ReceiveLib;
import com.dortano.services.SN_ReceiveProtobufLib;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SN_BlueToothBleFactory{

    /**
     * Static, and null unless getInstance was given a non-null version; every switch on getId()
     * dereferences it, so a null version makes the instance methods throw NullPointerException.
     */
    private static ProtocolVersion protocolVersion = null;
    private static SN_BlueToothBleFactory factory = null;

    /**
     * Filled only by the id-2 branch of findServeAndConnectWithType and emptied at the start of
     * every call, so sendCommand finds no service, and returns false, for other protocol ids or
     * before discovery has run.
     */
    private static Map<TrividiaServiceEnum,BleGattService> serviceMap = new HashMap<TrividiaServiceEnum,BleGattService>();

    private SN_BlueToothBleFactory(ProtocolVersion protocolVersion){
         SN_BlueToothBleFactory.protocolVersion = protocolVersion;
    }

    private SN_BlueToothBleFactory(){}

    /**
     * The first call fixes the instance and version; for example, getInstance(A) then
     * getInstance(B) returns the same factory and keeps A.
     */
    public static SN_BlueToothBleFactory getInstance(ProtocolVersion protocolVersion){
        if(factory == null){
            factory = new SN_BlueToothBleFactory(protocolVersion);
        }

        return factory;
    }

    /**
     * Does nothing before the first getInstance, because no factory exists yet; afterwards it
     * changes the version that every later switch reads.
     */
    public static void setProtocolVersion(ProtocolVersion protocolVersion){
        if(factory!=null)
         SN_BlueToothBleFactory.protocolVersion = protocolVersion;
    }

    public void initBlueToothBleService(){
        switch (protocolVersion.getId()){
            case 2:
                initServiceTrividia();
                break;
            case 3:
                initServiceWL();
                break;
            default:
                break;

        }
    }

    //wl UUID
//      fee7
    //read  fec8
    //write  fec7
    public static final UUID UUID_READ_CHARACTERISTIC_WL= UUID.fromString("0000fec8-0000-1000-8000-00805f9b34fb");
    /**
     * These are 16-bit ids in the standard Bluetooth base UUID form
     * 0000xxxx-0000-1000-8000-00805f9b34fb.
     */
    public static final UUID UUID_CONNECT_SERVICE_WL= UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_WRITE_CHARACTERISTIC_WL= UUID.fromString("0000fec7-0000-1000-8000-00805f9b34fb");

    //wl1 UUID  ffe0/ffe1
    public static final UUID UUID_READ_CHARACTERISTIC_WL1= UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * UUID.fromString parses hex without regard to case, so the upper-case "FFE0" equals the
     * lower-case form in the equals checks below.
     */
    public static final UUID UUID_CONNECT_SERVICE_WL1= UUID.fromString("0000FFE0-0000-1000-8000-00805f9b34fb");

    private void initServiceWL(){

    }

    private void initServiceTrividia(){
    }

    public void findServeAndConnectWithType(){
        // Cleared first, so services recorded for a previously connected device cannot reach
        // sendCommand after connecting to another one.
        serviceMap.clear();

        switch (protocolVersion.getId()) {
            case 0:
                SN_BluetoothLeConnection bluetoothLeConnectionWL1 = SN_BluetoothLeConnection.getBlueToothBleConnection();
                String addressWL1 = bluetoothLeConnectionWL1.getDeviceAddress();
                // Stops at the first service that matches the WL1 UUID, registers ffe1 as the
                // write characteristic after startCom, then requests notifications and an initial
                // read on ffe1.
                for(BleGattService bleGattService:bluetoothLeConnectionWL1.getIBle().getServices(addressWL1)){
                    //wl1
                    if(bleGattService.getUuid().equals(UUID_CONNECT_SERVICE_WL1)){
                        BleGattCharacteristic characteristicWL1 = bleGattService.getCharacteristic(UUID_READ_CHARACTERISTIC_WL1);

                        BleGattCharacteristic writeCharacteristic = bleGattService.getCharacteristic(UUID_READ_CHARACTERISTIC_WL1);

                        bluetoothLeConnectionWL1.startCom();

                        bluetoothLeConnectionWL1.setWriteCharacteristic(writeCharacteristic);
                        bluetoothLeConnectionWL1.getIBle().requestCharacteristicNotification(addressWL1,characteristicWL1);
                        bluetoothLeConnectionWL1.getIBle().requestReadCharacteristic(addressWL1,characteristicWL1);
                        break;
                    }
                }


                break;
            case 2:
                SN_BluetoothLeConnection bluetoothLeConnection = SN_BluetoothLeConnection.getBlueToothBleConnection();
                String address = bluetoothLeConnection.getDeviceAddress();

                // One device can expose all three services, so each UUID is tested separately
                // rather than with else-if, and every match is stored under its enum key for
                // sendCommand.
                for(BleGattService bleGattService:bluetoothLeConnection.getIBle().getServices(address)){
                    if(bleGattService.getUuid().equals(TrividiaCharacteristics.UUID_CONNECT_SERVICE_GLUCOSE_TRVI)) {
                       serviceMap.put(TrividiaServiceEnum.GLUCOSE,bleGattService);

                       BleGattCharacteristic controlPointCharacteristic =  bleGattService.getCharacteristic(TrividiaCharacteristics.UUID_WRITE_CHARACTERISTIC_TRVI);
                       bluetoothLeConnection.startCom();
                       // The control point is set up for indications, while the measurement and
                       // context characteristics below use notifications.
                       bluetoothLeConnection.getIBle().requestIndication(address, controlPointCharacteristic);

                        BleGattCharacteristic measurementCharacteristic = bleGattService.getCharacteristic(TrividiaCharacteristics.UUID_NOTIFY_CHARACTERISTIC_GLUCOSE_TRVI);
                        bluetoothLeConnection.getIBle().requestCharacteristicNotification(address, measurementCharacteristic);

                        BleGattCharacteristic contextCharacteristic = bleGattService.getCharacteristic(TrividiaCharacteristics.UUID_NOTIFY_CONTEXT_CHARACTERISTIC_GLUCOSE_TRVI);
                        bluetoothLeConnection.getIBle().requestCharacteristicNotification(address, contextCharacteristic);
                    }

                    if(bleGattService.getUuid().equals(TrividiaCharacteristics.UUID_CONNECT_SERVICE_CUSTOM_TRVI)) {

                        serviceMap.put(TrividiaServiceEnum.TRIVIDIA_CUSTOM_SERVICE,bleGattService);

                        BleGattCharacteristic bleGattCharacteristicCustom = bleGattService.getCharacteristic(TrividiaCharacteristics.UUID_NOTIFY_CHARACTERISTIC_CUSTOM_TRVI);
                        bluetoothLeConnection.getIBle().requestCharacteristicNotification(address,bleGattCharacteristicCustom);

                        BleGattCharacteristic writeCharacteristic = bleGattService.getCharacteristic(TrividiaCharacteristics.UUID_WRITE_CHARACTERISTIC_CUSTOM_TRVI);
                        bluetoothLeConnection.getIBle().requestIndication(address,writeCharacteristic);
                    }

                    if(bleGattService.getUuid().equals(TrividiaCharacteristics.UUID_CONNECT_SERVICE_DEVICEINFO_TRVI)) {
                        serviceMap.put(TrividiaServiceEnum.DEVICEINFOMARTION,bleGattService);
                    }

                }


                break;
            case 3:
                SN_BluetoothLeConnection bluetoothLeConnectionWL = SN_BluetoothLeConnection.getBlueToothBleConnection();
                String addressWL = bluetoothLeConnectionWL.getDeviceAddress();

                // With no known device address, setup ends with serviceMap left empty.
                if(null == addressWL){
                    return;
                }

                try{
                    for(BleGattService bleGattService:bluetoothLeConnectionWL.getIBle().getServices(addressWL)){
                        if(bleGattService.getUuid().equals(UUID_CONNECT_SERVICE_WL)){
                            BleGattCharacteristic characteristicWL = bleGattService.getCharacteristic(UUID_READ_CHARACTERISTIC_WL);

                            BleGattCharacteristic writeCharacteristic = bleGattService.getCharacteristic(UUID_WRITE_CHARACTERISTIC_WL);

                            // Registers the fec7 write characteristic before startCom runs, then
                            // requests indications on the fec8 characteristic.
                            bluetoothLeConnectionWL.setWriteCharacteristic(writeCharacteristic);

                            bluetoothLeConnectionWL.startCom();
                            bluetoothLeConnectionWL.getIBle().requestIndication(addressWL,characteristicWL);

                            break;
                        }
                    }

                }catch (Exception e){
                    // Any exception while walking the services ends setup for this call without a
                    // report, leaving whatever was already registered in place.
                    break;
                }

                break;
            default:
                break;
        }

    }

    /**
     * Routes one received byte by protocol id: ids 1 and 3 share the protobuf parser, id 0 goes to
     * SN_ReceiveLib, and bytes for id 2 or any other id are dropped here.
     */
    public void parserDatas(byte temp){

        switch (protocolVersion.getId()){
            //protobuf
            case 1:
            case 3:
                SN_ReceiveProtobufLib.parserReceivedBytes(temp);
                break;
            case 0:
                SN_ReceiveLib.receiveParseByte(temp);
                break;
            case 2:

                break;
            default:
                break;
        }

    }

    public boolean sendCommand(TrividiaServiceEnum serve,byte[] buffer ){

        // Returns false when findServeAndConnectWithType did not record this service for the
        // current connection.
        BleGattService service = serviceMap.get(serve);

        if(service ==null){
            return false;
        }

        BleGattCharacteristic writeCharacteristic = null;

        // Enum id 0 uses UUID_WRITE_CHARACTERISTIC_TRVI and id 2 uses
        // UUID_WRITE_CHARACTERISTIC_CUSTOM_TRVI; id 2 then falls into the empty default, which
        // changes nothing. Any other id leaves the characteristic null, so the method returns
        // false.
        switch (serve.getId()){
            case 0:
                writeCharacteristic = service.getCharacteristic(TrividiaCharacteristics.UUID_WRITE_CHARACTERISTIC_TRVI);
                break;
            case 2:
                writeCharacteristic = service.getCharacteristic(TrividiaCharacteristics.UUID_WRITE_CHARACTERISTIC_CUSTOM_TRVI);
            default:
                break;
        }


        try {
            if(writeCharacteristic == null){
                return false;
            }

            // Sets the payload on the characteristic object, then asks the connection singleton to
            // write it to the current device address; true means only that this request returned
            // without throwing.
            writeCharacteristic.setValue(buffer);
            SN_BluetoothLeConnection bluetoothLeConnectionWL = SN_BluetoothLeConnection.getBlueToothBleConnection();
            bluetoothLeConnectionWL.getIBle().requestWriteCharacteristic(bluetoothLeConnectionWL.getDeviceAddress(),writeCharacteristic,"");

            return  true;

        }catch (Exception e){
            e.printStackTrace();
            return false;
        }

    }




}
