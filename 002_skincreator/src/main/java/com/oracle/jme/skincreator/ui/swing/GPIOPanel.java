/*
 * Builds the GPIO editing panel: a pins table above a ports table in a vertical split, with add
 * and remove buttons for each table below. The two table models are linked to each other after
 * construction. The pins model keeps per-port bookkeeping: reference counts of port/pin numbers,
 * reference counts of order numbers per bound port name, and sorted lists of the pins bound to
 * each port name. The ports model reads that bookkeeping to compute each port's maximum value and
 * current value. Renaming or removing a port rebinds or unbinds its pins, and renaming or removing
 * a pin updates the pulse counters bound to its name. Saving copies every row into the skin's
 * maps, keyed by lower-cased name.
 */
package com.oracle.jme.skincreator.ui.swing;

import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin;
import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin.GPIODirection;
import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin.GPIOEntity;
import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin.GPIOPin;
import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin.GPIOPinTrigger;
import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin.GPIOPort;
import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin.PulseCounter;
import com.oracle.jme.skincreator.ui.UIUtils;
import com.oracle.jme.skincreator.ui.swing.PulseCountersPanel.PulseCountersTableModel;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;

/**
 * The GPIO panel.
 */
public class GPIOPanel extends ImpngPanel {
   /**
    * Both tables are fields because each table's repaint callback refers to the other, and
    * portsTable is assigned only after the pins callback has been created.
    */
   private JTable portsTable;
   private JTable pinsTable;
   private PinsTableModel pinsTableModel;

   /**
    * The models are linked in both directions before the tables exist, because pin edits feed the
    * computed port columns and port renames or removals rebind pins.
    */
   public GPIOPanel(ImpngDeviceSkin skin, final ImpngSkinEditor editor) {
      pinsTableModel = new PinsTableModel(skin, editor);
      final PortsTableModel portsTableModel = new PortsTableModel(skin, editor);
      pinsTableModel.setPortsTableModel(portsTableModel);
      portsTableModel.setPinsTableModel(pinsTableModel);

      // The Runnable handed to createImpngTable repaints the ports table, whose maximum value and
      // value columns are computed from pin data rather than stored.
      pinsTable = createImpngTable(pinsTableModel, new Runnable() {
         @Override
         public void run() {
            portsTable.repaint();
         }
      });
      pinsTable.getAccessibleContext().setAccessibleName(UIUtils.getUIString("Table.GPIO.Pins.A11Y_Name"));

      portsTable = createImpngTable(portsTableModel, new Runnable() {
         @Override
         public void run() {
            pinsTable.repaint();
         }
      });
      portsTable.getAccessibleContext().setAccessibleName(UIUtils.getUIString("Table.GPIO.Ports.A11Y_Name"));

      // Pins are on top and ports below. A resize weight of 0.5 splits extra height equally, and
      // the pane spans all five grid columns of the button row beneath it.
      JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, createTablePanel(pinsTable), createTablePanel(portsTable));
      splitPane.setBorder(null);
      splitPane.setResizeWeight(0.5d);
      add(splitPane, new GridBagConstraints(0, 0, 5, 1, 1.0, 1.0,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

      // Each add action calls addRow on the enclosing panel with its own table, and each remove
      // action calls removeRows in the same way.
      AbstractAction addPinAction = new AbstractAction() {
         @Override
         public void actionPerformed(ActionEvent e) {
            addRow(pinsTable);
         }
      };
      SwingUIUtils.initAction(addPinAction, "Action.AddPin");

      AbstractAction addPortAction = new AbstractAction() {
         @Override
         public void actionPerformed(ActionEvent e) {
            addRow(portsTable);
         }
      };
      SwingUIUtils.initAction(addPortAction, "Action.AddPort");

      final Action removePinAction = new AbstractAction() {
         @Override
         public void actionPerformed(ActionEvent e) {
            removeRows(pinsTable);
         }
      };
      SwingUIUtils.initAction(removePinAction, "Action.RemovePins");

      final Action removePortAction = new AbstractAction() {
         @Override
         public void actionPerformed(ActionEvent e) {
            removeRows(portsTable);
         }
      };
      SwingUIUtils.initAction(removePortAction, "Action.RemovePorts");

      JButton addPinButton = new JButton(addPinAction);
      JButton removePinButton = new JButton(removePinAction);
      JButton addPortButton = new JButton(addPortAction);
      JButton removePortButton = new JButton(removePortAction);
      // The remove actions start disabled because nothing is selected yet. The selection listeners
      // below enable each one only while its table has at least one selected row.
      removePinAction.setEnabled(false);
      removePortAction.setEnabled(false);

      pinsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
         @Override
         public void valueChanged(ListSelectionEvent e) {
            removePinAction.setEnabled(pinsTable.getSelectedRowCount() > 0);
         }
      });

      portsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
         @Override
         public void valueChanged(ListSelectionEvent e) {
            removePortAction.setEnabled(portsTable.getSelectedRowCount() > 0);
         }
      });

      AbstractSkinEditor.adjustButtonsWidths(addPinButton, removePinButton, addPortButton, removePortButton);

      // The glue in column 0 has weight 1.0 and takes all spare width, pushing the four buttons to
      // the right. Only the last button gets a right inset.
      add(Box.createHorizontalGlue(), new GridBagConstraints(0, 1, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      add(addPinButton, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
      add(removePinButton, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
      add(addPortButton, new GridBagConstraints(3, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
      add(removePortButton, new GridBagConstraints(4, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
   }

   /**
    * Returns the first non-null message, checking ports before pins. Returns null when neither
    * model reports an error.
    */
   @Override
   public String getErrorMessage() {
      for (JTable table : new JTable[] {portsTable, pinsTable}) {
         ImpngTableModel tableModel = (ImpngTableModel) table.getModel();
         String errorMessage = tableModel.getErrorMessage();
         if (errorMessage != null) {
            return errorMessage;
         }
      }
      return null;
   }

   /**
    * Puts entries into the skin's existing maps without clearing them, using the same lower-case
    * key form that PinsTableModel uses for port names.
    */
   @Override
   public void saveTo(ImpngDeviceSkin skin) {
      for (GPIOPort port : ((PortsTableModel) portsTable.getModel()).getEntities()) {
         skin.getGPIOPorts().put(port.getName().toLowerCase(), port);
      }
      for (GPIOPin pin : ((PinsTableModel) pinsTable.getModel()).getEntities()) {
         skin.getGPIOPins().put(pin.getName().toLowerCase(), pin);
      }
   }

   /**
    * Must be called before any pin with a name is renamed or removed, because those edits update
    * pulse counters through this model.
    */
   public void setPulseCountersTableModel(PulseCountersTableModel pulseCountersTableModel) {
      pinsTableModel.setPulseCountersTableModel(pulseCountersTableModel);
   }

   public PinsTableModel getPinsTableModel() {
      return pinsTableModel;
   }

   /**
    * Shared base for both tables. It adds a direction column whose index each subclass chooses:
    * reads wrap the value in SortableEnum, and writes cast the incoming value straight to
    * GPIODirection.
    */
   private abstract class GPIOTableModel<T extends GPIOEntity> extends ImpngTableModel<T> {
      protected GPIOTableModel(Collection<T> entities, ImpngSkinEditor editor) {
         super(entities, editor);
      }

      protected abstract int getDirectionColumnIndex();

      @Override
      public Object getValueAt(int row, int column) {
         // Rows outside 0..rowCount-1 give null instead of throwing.
         if (row < getRowCount() && row >= 0) {
            T entity = getEntities().get(row);
            if (column == getDirectionColumnIndex()) {
               return new SortableEnum<GPIODirection>(entity.getDirection());
            }
            return super.getValueAt(row, column);
         }
         return null;
      }

      @Override
      public int getColumnCount() {
         // Base count that subclasses extend: pins reach 4 + 6 = 10 columns and ports 4 + 2 = 6.
         return 4;
      }

      @Override
      public void setValueAt(Object value, int row, int column) {
         if (row < getRowCount() && row >= 0) {
            T entity = getEntities().get(row);
            if (column == getDirectionColumnIndex()) {
               // The cast expects the editor to return the bare enum, not the SortableEnum wrapper
               // that getValueAt produces.
               entity.setDirection((GPIODirection) value);
            }
            else {
               super.setValueAt(value, row, column);
            }
         }
      }
   }

   /**
    * Pin table columns: 0 to 2 come from the base model, with 2 holding the name. Then come port
    * number (3), pin number (4), direction (5), trigger (6), value (7), bound port name (8) and
    * order within that port (9).
    */
   public class PinsTableModel extends GPIOTableModel<GPIOPin> {
      // {port number -> {pin number -> number of reference}}
      private Map<Integer, Map<Integer, Integer>> usedPinNumbers = new HashMap<Integer, Map<Integer, Integer>>();
      // {port name (lower case) -> {order -> number of reference}}
      private Map<String, Map<Integer, Integer>> usedOrderNumbers = new HashMap<String, Map<Integer, Integer>>();
      // {port name (lower case) -> bound pins}
      private Map<String, List<GPIOPin>> boundPins = new HashMap<String, List<GPIOPin>>();
      /**
       * Partner models that stay null until their setters run.
       */
      private PortsTableModel portsTableModel;
      private PulseCountersTableModel pulseCountersTableModel;

      /**
       * Rebuilds all three bookkeeping maps from the loaded pins, so the counts match the rows
       * before any edit happens.
       */
      public PinsTableModel(ImpngDeviceSkin skin, ImpngSkinEditor editor) {
         super(skin == null? null: skin.getGPIOPins().values(), editor);
         for (GPIOPin pin: getEntities()) {
            increaseUsedPinNumbers(pin.getPortNumber(), pin.getPinNumber());
            increaseUsedOrderNumbers(pin.getGPIOPortName(), pin.getOrder());
            registerBoundPin(pin);
         }
      }

      @Override
      protected int getDirectionColumnIndex() {
         // For pins, direction follows port and pin number, so its index is 5 here but 3 in the
         // ports model.
         return 5;
      }

      public void setPortsTableModel(PortsTableModel portsTableModel) {
         this.portsTableModel = portsTableModel;
      }

      public void setPulseCountersTableModel(PulseCountersTableModel pulseCountersTableModel) {
         this.pulseCountersTableModel = pulseCountersTableModel;
      }

      /**
       * Pins without a port name are not tracked. Each insert re-sorts the list by order, so list
       * index i holds the pin with the i-th smallest order. Equal orders keep insertion order
       * because Collections.sort is stable.
       */
      private void registerBoundPin(GPIOPin pin) {
         String impngPortName = pin.getGPIOPortName();
         if (impngPortName == null) {
            return;
         }
         impngPortName = impngPortName.toLowerCase();
         List<GPIOPin> pins = boundPins.get(impngPortName);
         if (pins == null) {
            boundPins.put(impngPortName, pins = new ArrayList<GPIOPin>());
         }
         pins.add(pin);
         Collections.sort(pins, new Comparator<GPIOPin>() {
            public int compare(GPIOPin o1, GPIOPin o2) {
               return o1.getOrder() - o2.getOrder();
            }
         });
      }

      /**
       * Builds one value per bound pin in ascending order. Example: pins with orders 0, 1 and 2
       * holding true, false and true give {true, false, true}. The name must be non-null, unlike
       * in getPortPinsCount.
       */
      protected boolean[] getPortPinValues(String portName) {
         portName = portName.toLowerCase();
         List<GPIOPin> portPins = boundPins.get(portName);
         if (portPins == null) {
            return new boolean[0];
         }
         boolean[] portPinValues = new boolean[portPins.size()];
         for (int i = 0; i < portPinValues.length; i++) {
            portPinValues[i] = portPins.get(i).getValue();
         }
         return portPinValues;
      }

      /**
       * The name lookup ignores case, and null or unknown names count 0. This count is also the
       * next free order when a pin joins a port, as in newEntity.
       */
      protected int getPortPinsCount(String portName) {
         if (portName == null) {
            return 0;
         }
         portName = portName.toLowerCase();
         List<GPIOPin> portPins = boundPins.get(portName);
         return portPins == null? 0: portPins.size();
      }

      /**
       * Returns the live list, not a copy. Callers that change bindings while looping over it,
       * like the ports model, copy it first.
       */
      private List<GPIOPin> getBoundPins(String portName) {
         if (portName == null) {
            return Collections.emptyList();
         }
         portName = portName.toLowerCase();
         List<GPIOPin> portPins = boundPins.get(portName);
         return portPins == null? Collections.<GPIOPin>emptyList(): portPins;
      }

      /**
       * Must run while the pin still carries the port name it was registered under, since that
       * name locates its list. A list that becomes empty is dropped, so boundPins never keeps
       * empty lists.
       */
      private void unregisterBoundPin(GPIOPin pin) {
         String impngPortName = pin.getGPIOPortName();
         if (impngPortName == null) {
            return;
         }
         impngPortName = impngPortName.toLowerCase();
         List<GPIOPin> pins = boundPins.get(impngPortName);
         if (pins != null) {
            pins.remove(pin);
            if (pins.isEmpty()) {
               boundPins.remove(impngPortName);
            }
         }
      }

      /**
       * A result above 1 means several pins share this port and pin number; getErrorMessage
       * reports that on column 4.
       */
      private int getUsedPinNumbersCount(int portNumber, int pinNumber) {
         Map<Integer, Integer> portUsedPinNumbers = usedPinNumbers.get(portNumber);
         if (portUsedPinNumbers == null) {
            return 0;
         }
         return portUsedPinNumbers.containsKey(pinNumber)? portUsedPinNumbers.get(pinNumber).intValue(): 0;
      }

      /**
       * Counts references rather than using a set so duplicates stay visible. Example: two pins at
       * port 0, pin 3 give a count of 2; removing one leaves 1, so the number is still marked
       * used.
       */
      private void increaseUsedPinNumbers(int portNumber, int pinNumber) {
         Map<Integer, Integer> portUsedPinNumbers = usedPinNumbers.get(portNumber);
         if (portUsedPinNumbers == null) {
            portUsedPinNumbers = new HashMap<Integer, Integer>();
            usedPinNumbers.put(portNumber, portUsedPinNumbers);
         }
         Integer pinCount = portUsedPinNumbers.get(pinNumber);
         portUsedPinNumbers.put(pinNumber, pinCount == null? 1: pinCount.intValue() + 1);
      }

      /**
       * Missing entries are ignored. At zero the key is removed, and so is a port map that becomes
       * empty, so the keys of usedPinNumbers are exactly the ports in use, which newEntity relies
       * on.
       */
      private void decreaseUsedPinNumbers(int portNumber, int pinNumber) {
         Map<Integer, Integer> portUsedPinNumbers = usedPinNumbers.get(portNumber);
         if (portUsedPinNumbers == null) {
            return;
         }
         Integer pinCount = portUsedPinNumbers.get(pinNumber);
         if (pinCount == null) {
            return;
         }
         Integer newCount = pinCount.intValue() - 1;
         if (newCount == 0) {
            portUsedPinNumbers.remove(pinNumber);
            if (portUsedPinNumbers.isEmpty()) {
               usedPinNumbers.remove(portNumber);
            }
         }
         else {
            portUsedPinNumbers.put(pinNumber, newCount);
         }
      }

      /**
       * Unbound pins and negative orders are never counted, so they never report a duplicate
       * order.
       */
      private int getUsedOrderNumbersCount(String portName, int order) {
         if (portName == null || order < 0) {
            return 0;  // No exception, see getErrorMessage
         }
         portName = portName.toLowerCase();
         Map<Integer, Integer> portUsedOrderNumbers = usedOrderNumbers.get(portName);
         if (portUsedOrderNumbers == null) {
            return 0;
         }
         return portUsedOrderNumbers.containsKey(order)? portUsedOrderNumbers.get(order).intValue(): 0;
      }

      /**
       * Lower-casing makes "PortA" and "porta" share one counter, matching the keys of boundPins.
       */
      private void increaseUsedOrderNumbers(String portName, int order) {
         if (portName == null || order < 0) {
            return;  // No exception, see getErrorMessage
         }
         portName = portName.toLowerCase();
         Map<Integer, Integer> portUsedOrderNumbers = usedOrderNumbers.get(portName);
         if (portUsedOrderNumbers == null) {
            portUsedOrderNumbers = new HashMap<Integer, Integer>();
            usedOrderNumbers.put(portName, portUsedOrderNumbers);
         }
         Integer orderCount = portUsedOrderNumbers.get(order);
         portUsedOrderNumbers.put(order, orderCount == null? 1: orderCount.intValue() + 1);
      }

      /**
       * Mirrors decreaseUsedPinNumbers: at zero the order key is dropped, and so is an emptied
       * port entry.
       */
      private void decreaseUsedOrderNumbers(String portName, int order) {
         if (portName == null || order < 0) {
            return;  // No exception, see getErrorMessage
         }
         portName = portName.toLowerCase();
         Map<Integer, Integer> portUsedOrderNumbers = usedOrderNumbers.get(portName);
         if (portUsedOrderNumbers == null) {
            return;
         }
         Integer orderCount = portUsedOrderNumbers.get(order);
         if (orderCount == null) {
            return;
         }
         Integer newCount = orderCount.intValue() - 1;
         if (newCount == 0) {
            portUsedOrderNumbers.remove(order);
            if (portUsedOrderNumbers.isEmpty()) {
               usedOrderNumbers.remove(portName);
            }
         }
         else {
            portUsedOrderNumbers.put(order, newCount);
         }
      }

      @Override
      public String entityUIKey() {
         return "GPIO.Pins";
      }

      /**
       * Without extendBoundComponents the pin is returned blank. Otherwise it continues the
       * numbering of the template pin, or of the highest used port when there is no template.
       */
      @Override
      public GPIOPin newEntity(boolean extendBoundComponents, GPIOPin entity) {
         GPIOPin newPin = new GPIOPin();
         if (extendBoundComponents) {
            int portNumber;
            if (entity == null) {
               // With no template, the highest port number in use is chosen, or 0 when no pins
               // exist.
               portNumber = usedPinNumbers.isEmpty()? 0: Collections.max(usedPinNumbers.keySet()).intValue();
            }
            else {
               portNumber = entity.getPortNumber();
            }
            newPin.setPortNumber(portNumber);
            Map<Integer, Integer> portUsedPinNumbers = usedPinNumbers.get(portNumber);
            if (portUsedPinNumbers == null) {
               portUsedPinNumbers = Collections.emptyMap();
            }
            // Takes the highest used pin number on that port, or -1 when the port is unused, then
            // adds one. Example: pins 0, 3 and 5 give 6; an empty port gives 0.
            int pinNumber = portUsedPinNumbers.isEmpty()? -1: Collections.max(portUsedPinNumbers.keySet()).intValue();
            if (pinNumber < Integer.MAX_VALUE) {
               pinNumber++;
            }
            else if (portUsedPinNumbers.size() < 1l << 31) {
               pinNumber = 0;
               while (portUsedPinNumbers.containsKey(pinNumber)) {
                  pinNumber++;
               }
            }
            newPin.setPinNumber(pinNumber);
            // Only a template bound to a port binds the new pin, placing it at the next order,
            // which equals the port's current pin count.
            String impngPortName = entity == null? null: entity.getGPIOPortName();
            if (impngPortName != null) {
               newPin.setGPIOPortName(impngPortName);
               newPin.setOrder(getPortPinsCount(impngPortName));
            }
         }
         return newPin;
      }

      /**
       * Bookkeeping uses the pin returned by super.addEntity, so the counts follow the object
       * actually stored.
       */
      @Override
      protected GPIOPin addEntity(GPIOPin pin) {
         pin = super.addEntity(pin);
         increaseUsedPinNumbers(pin.getPortNumber(), pin.getPinNumber());
         increaseUsedOrderNumbers(pin.getGPIOPortName(), pin.getOrder());
         registerBoundPin(pin);
         return pin;
      }

      @Override
      protected GPIOPin removeEntity(int row) {
         GPIOPin pin = super.removeEntity(row);
         if (pin != null) {
            String impngPortName = pin.getGPIOPortName();
            decreaseUsedPinNumbers(pin.getPortNumber(), pin.getPinNumber());
            // The order count is released before unregistering, while the pin still carries its
            // port name and order.
            decreaseUsedOrderNumbers(impngPortName, pin.getOrder());
            unregisterBoundPin(pin);
            // Read after unregistering, so the removed pin is no longer in the list being
            // renumbered.
            List<GPIOPin> otherBoundPins = getBoundPins(impngPortName);
            for (GPIOPin eachPin: otherBoundPins) {
               // Removing a pin leaves a gap in its port's order sequence, so every pin after it is
               // moved down by one. Example: orders 0,1,2,3 and the pin with order 1 is removed, so
               // the pins with orders 2 and 3 become 1 and 2.
               if (eachPin.getOrder() > pin.getOrder()) {
                  // Each shifted pin's count moves from its old order to its new one, keeping
                  // usedOrderNumbers consistent with the renumbering.
                  decreaseUsedOrderNumbers(impngPortName, eachPin.getOrder());
                  eachPin.setOrder(eachPin.getOrder() - 1);
                  increaseUsedOrderNumbers(impngPortName, eachPin.getOrder());
               }
            }
            // Pulse counters are bound by pin name, so unnamed pins skip this step. The counters
            // are iterated over a copy so adjusting them can change the bound collection safely,
            // and refresh runs once only if any counter changed.
            String pinName = pin.getName();
            if (pinName != null && pinName.length() > 0) {
               boolean anyCounterAdjusted = false;
               for (PulseCounter counter: new ArrayList<PulseCounter>(pulseCountersTableModel.getBoundCounters(pinName))) {
                  if (pulseCountersTableModel.adjustBoundPin(counter)) {
                     anyCounterAdjusted = true;
                  }
               }
               if (anyCounterAdjusted) {
                  pulseCountersTableModel.refresh();
               }
            }
         }
         return pin;
      }

      @Override
      public String entityNameTemplate() {
         return "Pin";
      }

      @Override
      public Object getValueAt(int row, int column) {
         if (row < getRowCount() && row >= 0) {
            GPIOPin pin = getEntities().get(row);
            switch (column) {
               case 3: {
                  return pin.getPortNumber();
               }
               case 4: {
                  return pin.getPinNumber();
               }
               case 6: {
                  // Trigger and value are wrapped in SortableEnum and PinValue; setValueAt expects
                  // a raw GPIOPinTrigger and a PinValue back for these columns.
                  return new SortableEnum<GPIOPinTrigger>(pin.getTrigger());
               }
               case 7: {
                  return new PinValue(pin.getValue());
               }
               case 8: {
                  // The choice list reads the ports model's current names each time
                  // availableValues is called, so renamed or added ports show up without
                  // rebuilding this value.
                  return new SelectableStringValue(pin.getGPIOPortName()) {
                     @Override
                     protected Set<String> availableValues() {
                        return portsTableModel.getPortNames();
                     }
                  };
               }
               case 9: {
                  // Displays getActualOrder, while the bookkeeping, validation and setValueAt all
                  // work with getOrder.
                  return pin.getActualOrder();
               }
               default: {
                  return super.getValueAt(row, column);
               }
            }
         }
         return null;
      }

      @Override
      public int getColumnCount() {
         // Ten columns in total, indexes 0 to 9.
         return super.getColumnCount() + 6;
      }

      @Override
      public boolean cellAcceptsIntValue(int parsedValue, int row, int column) {
         // An order must fall within 0..count-1 of its port's bound pins. Example: a port with 3
         // pins accepts 0, 1 and 2.
         if (row < getRowCount() && row >= 0 && column == 9) {
            return parsedValue >= 0 && parsedValue < getPortPinsCount(getEntities().get(row).getGPIOPortName());
         }
         // Port and pin numbers accept any non-negative value; all other columns defer to the base
         // check.
         if (column == 3 || column == 4) {
            return parsedValue >= 0;
         }
         return super.cellAcceptsIntValue(parsedValue, row, column);
      }

      @Override
      public boolean isCellEditable(int row, int column) {
         // Order has meaning only inside a port, so it is editable only for bound pins.
         if (column == 9) {
            if (row < getRowCount() && row >= 0) {
               return getEntities().get(row).getGPIOPortName() != null;
            }
            return false;
         }
         return super.isCellEditable(row, column);
      }

      @Override
      public boolean isReadOnlyCellVisible(int row, int column) {
         // The order column returns false here, while every other column defers to the base model.
         if (column == 9) {
            return false;
         }
         return super.isReadOnlyCellVisible(row, column);
      }

      @Override
      public void setValueAt(Object value, int row, int column) {
         if (row < getRowCount() && row >= 0) {
            GPIOPin pin = getEntities().get(row);
            switch (column) {
               // Counters are rebound only when no pin still carries the old name; if another pin
               // has it, the counters keep a valid match. An empty new name is stored on the
               // counters as null.
               case 2: {
                  String oldName = pin.getName();
                  super.setValueAt(value, row, column);
                  if (!hasEntityWithName(oldName)) {
                     String newName = pin.getName();
                     if (newName != null && newName.length() == 0) {
                        newName = null;
                     }
                     List<PulseCounter> boundCounters = new ArrayList<PulseCounter>(pulseCountersTableModel.getBoundCounters(oldName));
                     if (!boundCounters.isEmpty()) {
                        for (PulseCounter counter: boundCounters) {
                           pulseCountersTableModel.unregisterBoundCounter(counter);
                           counter.setPinName(newName);
                           pulseCountersTableModel.registerBoundCounter(counter);
                        }
                        pulseCountersTableModel.refresh();
                     }
                  }
                  break;
               }
               case 3: {
                  // Values arrive as Strings. parseInt runs before any bookkeeping, so non-numeric
                  // input is ignored and leaves both the pin and the counts unchanged.
                  try {
                     int newPortNumber = Integer.parseInt((String) value);
                     // The old pair is released before the pin's fields change, because the
                     // counters are keyed by the values the pin held.
                     decreaseUsedPinNumbers(pin.getPortNumber(), pin.getPinNumber());
                     increaseUsedPinNumbers(newPortNumber, pin.getPinNumber());
                     pin.setPortNumber(newPortNumber);
                     getSkinEditor().validateSkin();
                  }
                  catch (NumberFormatException e) {}
                  break;
               }
               case 4: {
                  try {
                     int newPinNumber = Integer.parseInt((String) value);
                     decreaseUsedPinNumbers(pin.getPortNumber(), pin.getPinNumber());
                     increaseUsedPinNumbers(pin.getPortNumber(), newPinNumber);
                     pin.setPinNumber(newPinNumber);
                     getSkinEditor().validateSkin();
                  }
                  catch (NumberFormatException e) {}
                  break;
               }
               case 6: {
                  pin.setTrigger((GPIOPinTrigger) value);
                  break;
               }
               case 7: {
                  pin.setValue(((PinValue) value).getValue());
                  break;
               }
               // Moving to a port keeps the pin's order, capped at the target's pin count, and a
               // negative order becomes that count. Example: order 4 moving to a port with 2 pins
               // becomes 2. Unbinding (null) keeps the order as is.
               case 8: {
                  String oldPortName = pin.getGPIOPortName();
                  String newPortName = (String) value;
                  int newOrder;
                  if (newPortName == null) {
                     newOrder = pin.getOrder();
                  }
                  else {
                     int portPinsCount = getPortPinsCount(newPortName);
                     newOrder = Math.min(pin.getOrder(), portPinsCount);
                     if (newOrder < 0) {
                        newOrder = portPinsCount;
                     }
                  }
                  // Counts and bound lists are updated from the old name and order before the
                  // pin's fields change, since both are located by those values.
                  decreaseUsedOrderNumbers(oldPortName, pin.getOrder());
                  increaseUsedOrderNumbers(newPortName, newOrder);
                  unregisterBoundPin(pin);
                  pin.setGPIOPortName(newPortName);
                  pin.setOrder(newOrder);
                  registerBoundPin(pin);
                  getSkinEditor().validateSkin();
                  break;
               }
               // Editing an order does not shift other pins. A clash leaves two pins with the same
               // order, which getErrorMessage reports on column 9.
               case 9: {
                  try {
                     int newOrder = Integer.parseInt((String) value);
                     decreaseUsedOrderNumbers(pin.getGPIOPortName(), pin.getOrder());
                     increaseUsedOrderNumbers(pin.getGPIOPortName(), newOrder);
                     unregisterBoundPin(pin);
                     pin.setOrder(newOrder);
                     registerBoundPin(pin);
                     getSkinEditor().validateSkin();
                  }
                  catch (NumberFormatException e) {}
                  break;
               }
               default: {
                  super.setValueAt(value, row, column);
                  break;
               }
            }
         }
      }

      /**
       * Errors from the base model take priority. Extra checks are a duplicate port/pin pair on
       * column 4, with the port number placed in the message, and a duplicate order within the
       * same port on column 9.
       */
      @Override
      public String getErrorMessage(int row, int column) {
         String result = super.getErrorMessage(row, column);
         if (result == null && row < getRowCount() && row >= 0) {
            GPIOPin pin = getEntities().get(row);
            if (column == 4) {
               int portPinUse = getUsedPinNumbersCount(pin.getPortNumber(), pin.getPinNumber());
               if (portPinUse > 1) {
                  result = MessageFormat.format(UIUtils.getUIString("Error.Table." + entityUIKey() + ".PortPinNumber.Duplicate"), pin.getPortNumber());
               }
            }
            else if (column == 9) {
               int portPinOrderUse = getUsedOrderNumbersCount(pin.getGPIOPortName(), pin.getOrder());
               if (portPinOrderUse > 1) {
                  result = UIUtils.getUIString("Error.Table." + entityUIKey() + ".PortPinOrder.Duplicate");
               }
            }
         }
         return result;
      }
   }

   /**
    * Port table columns: the base columns, direction (3), and two computed read-only columns,
    * maximum value (4) and current value (5), both derived from the pins bound to the port's name.
    */
   private class PortsTableModel extends GPIOTableModel<GPIOPort> {
      private PinsTableModel pinsTableModel;

      public PortsTableModel(ImpngDeviceSkin skin, ImpngSkinEditor editor) {
         super(skin == null? null: skin.getGPIOPorts().values(), editor);
      }

      @Override
      protected int getDirectionColumnIndex() {
         return 3;
      }

      public void setPinsTableModel(PinsTableModel pinsTableModel) {
         this.pinsTableModel = pinsTableModel;
      }

      @Override
      public String entityUIKey() {
         return "GPIO.Ports";
      }

      @Override
      public GPIOPort newEntity(boolean extendBoundComponents, GPIOPort entity) {
         // Ports always start blank; the flag and the template are ignored.
         return new GPIOPort();
      }

      @Override
      public String entityNameTemplate() {
         return "Port";
      }

      /**
       * Names are kept as entered, not lower-cased, with null and empty names left out. The set is
       * rebuilt on every call.
       */
      public Set<String> getPortNames() {
         Set<String> portNames = new HashSet<String>();
         for (GPIOPort port: getEntities()) {
            String impngPortName = port.getName();
            if (impngPortName != null && impngPortName.length() > 0) {
               portNames.add(impngPortName);
            }
         }
         return portNames;
      }

      @Override
      protected GPIOPort removeEntity(int row) {
         GPIOPort port = super.removeEntity(row);
         String impngPortName = port.getName();
         // hasEntityWithName runs after the removal, so pins are unbound only when no remaining
         // port still has this name.
         if (impngPortName != null && impngPortName.length() > 0 && !hasEntityWithName(impngPortName)) {
            // The list is copied because unregisterBoundPin removes entries from the live list
            // during the loop.
            List<GPIOPin> otherBoundPins = new ArrayList<GPIOPin>(pinsTableModel.getBoundPins(impngPortName));
            if (!otherBoundPins.isEmpty()) {
               for (GPIOPin eachPin: otherBoundPins) {
                  // Each pin loses its order count and its binding but keeps its order value,
                  // which no longer counts toward any port.
                  pinsTableModel.decreaseUsedOrderNumbers(impngPortName, eachPin.getOrder());
                  pinsTableModel.unregisterBoundPin(eachPin);
                  eachPin.setGPIOPortName(null);
               }
               // Signals a change across all pin rows, since the unbound pins can sit at any row.
               pinsTableModel.fireTableChanged(new TableModelEvent(pinsTableModel, 0, pinsTableModel.getRowCount() - 1));
            }
         }
         return port;
      }

      @Override
      public boolean isCellEditable(int row, int column) {
         // Maximum value and value are computed from bound pins, so they are never editable.
         if (column == 4 || column == 5) {
            return false;
         }
         return super.isCellEditable(row, column);
      }

      @Override
      public Object getValueAt(int row, int column) {
         if (row < getRowCount() && row >= 0) {
            GPIOPort port = getEntities().get(row);
            switch (column) {
               case 4: {
                  // GPIOPort receives the number of bound pins for the maximum and the pin values
                  // in ascending order for the value; how it combines them is defined there.
                  return port.getMaxValue(pinsTableModel.getPortPinsCount(port.getName()));
               }
               case 5: {
                  return port.getValue(pinsTableModel.getPortPinValues(port.getName()));
               }
               default: {
                  return super.getValueAt(row, column);
               }
            }
         }
         return null;
      }

      @Override
      public void setValueAt(Object value, int row, int column) {
         // Renaming carries the bound pins along only when no other port still has the old name.
         // Each pin's order count and list entry move to the new name.
         if (row < getRowCount() && row >= 0 && column == 2) {
            GPIOPort port = getEntities().get(row);
            String oldName = port.getName();
            super.setValueAt(value, row, column);
            if (!hasEntityWithName(oldName)) {
               String newName = port.getName();
               // An empty name becomes null, which the bookkeeping helpers skip, so the pins end
               // up unbound and uncounted.
               if (newName != null && newName.length() == 0) {
                  newName = null;
               }
               List<GPIOPin> otherBoundPins = new ArrayList<GPIOPin>(pinsTableModel.getBoundPins(oldName));
               if (!otherBoundPins.isEmpty()) {
                  for (GPIOPin eachPin: otherBoundPins) {
                     pinsTableModel.decreaseUsedOrderNumbers(oldName, eachPin.getOrder());
                     pinsTableModel.increaseUsedOrderNumbers(newName, eachPin.getOrder());
                     pinsTableModel.unregisterBoundPin(eachPin);
                     eachPin.setGPIOPortName(newName);
                     pinsTableModel.registerBoundPin(eachPin);
                  }
                  pinsTableModel.fireTableChanged(new TableModelEvent(pinsTableModel, 0, pinsTableModel.getRowCount() - 1));
               }
               // Validation runs only when pins may have been rebound; other column edits go
               // straight to the base model.
               getSkinEditor().validateSkin();
            }
         }
         else {
            super.setValueAt(value, row, column);
         }
      }

      @Override
      public int getColumnCount() {
         return super.getColumnCount() + 2;
      }

      /**
       * A port with no bound pins is flagged on every column, unless the base model already
       * reports an error for that cell.
       */
      @Override
      public String getErrorMessage(int row, int column) {
         String result = super.getErrorMessage(row, column);
         if (result == null && row < getRowCount() && row >= 0) {
            GPIOPort port = getEntities().get(row);
            if (pinsTableModel.getBoundPins(port.getName()).size() == 0) {
               result = UIUtils.getUIString("Error.Table." + entityUIKey() + ".NoPins");
            }
         }
         return result;
      }
   }
}
